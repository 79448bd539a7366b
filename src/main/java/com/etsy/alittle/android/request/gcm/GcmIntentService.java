/*
 * Turns each incoming GCM message into a posted system notification. onHandleIntent calls
 * sendBaseNotification for a non-empty send-error, deleted or regular message; that builds the
 * notification, copies bundle fields into instance fields, picks an ID and attaches click and
 * delete broadcasts. The instance fields are shared state between these steps, so getBundleData,
 * run inside createNotification, must come before anything that reads them. Conversation IDs are
 * mapped to notification IDs in SharedPreferences named after TAG, so a later message for the same
 * conversation reuses that ID and replaces the earlier notification.
 */
package com.etsy.alittle.android.request.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.receiver.GcmBroadcastReceiver;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Map;

/**
 * Intent service for listening to GCM notifications.
 *
 */
public class GcmIntentService extends IntentService {

  public static final String TAG = GcmIntentService.class.getSimpleName();
  private int mNotificationId;
  private String mTitle;
  private String mText;
  private String mSummary;
  private String mImage;
  private String mBigImage;
  private String mUrl;
  private int    mCustomId;
  private int    mConversationId;

  public GcmIntentService() {
    super(GcmIntentService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String messageType = gcm.getMessageType(intent);
    if (!extras.isEmpty()) {
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        sendBaseNotification(extras);
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        sendBaseNotification(extras);
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        sendBaseNotification(extras);
      }
    }

    // Runs on every path, including an empty bundle, so the receiver's wakeful handling is always
    // finished.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  private void sendBaseNotification(Bundle bundle) {
    Context context = AppInstance.getContext();
    NotificationManager mNotificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationCompat.Builder builder = createNotification(context, bundle);

    // Must come after createNotification, because it reads mConversationId, which getBundleData
    // sets there.
    mNotificationId = handleNotificationId(context);

    // mNotificationId has to be assigned before the two intent setters, which copy it into their
    // extras.
    addContent(builder);
    setContentIntent(context, builder);
    setDeleteIntent(context, builder);

    mNotificationManager.notify(mNotificationId, builder.build());
  }

  /**
   * With no conversation, returns the smallest integer not stored as any preference value and
   * persists nothing, so the next such message can get the same ID. With a conversation, it reuses
   * the stored ID or allocates the smallest free one and stores it under the conversation ID
   * string. Example: stored {"12"=0, "40"=1} and conversation 7 gives 2, and "7"=2 is saved.
   */
  private int handleNotificationId(final Context context) {
    final SharedPreferences prefs = context.getSharedPreferences(TAG, 0);
    final String conversationId = String.valueOf(mConversationId);
    int notificationId = nextIntNotUsed(prefs);
    // Any negative ID, including the -1 given for a missing or non-numeric conversationId, skips
    // persistence.
    if (mConversationId > -1) {
      if (!prefs.contains(conversationId)) {
        final SharedPreferences.Editor editor = prefs.edit();
        notificationId = nextIntNotUsed(prefs);
        editor.putInt(String.valueOf(conversationId), notificationId);
        editor.apply();
      } else {
        notificationId = prefs.getInt(conversationId, nextIntNotUsed(prefs));
      }
    }
    return notificationId;
  }

  /**
   * Linear scan upward from 0 over all stored values, compared as boxed Integers; stored values
   * {0, 1, 3} give 2.
   */
  private int nextIntNotUsed(final SharedPreferences prefs) {
    int i = 0;
    final Map<String, ?> prefsMap = prefs.getAll();
    while (prefsMap.containsValue(i)) {
      i++;
    }
    return i;
  }

  private NotificationCompat.Builder createNotification(final Context context,
                                                        final Bundle bundle) {
    // The vibration pattern alternates off and on times in milliseconds, and the light blinks 5000
    // ms on, 5000 ms off. Auto-cancel is off, so tapping does not dismiss it.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_stat_launcher)
        .setAutoCancel(false)
        .setVibrate(new long[] {0l, 200l, 100l, 200l})
        .setColor(ContextCompat.getColor(context, R.color.colorMain))
        .setLights(ContextCompat.getColor(context, R.color.colorMain), 5000, 5000)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    getBundleData(context, bundle);
    return builder;
  }

  private void getBundleData(final Context context, final Bundle bundle) {
    mTitle = bundle.getString("obj", context.getString(R.string.app_name_title));
    mText = bundle.getString("message", "...");
    mSummary = bundle.getString("summary", "");
    mImage = bundle.getString("img", "");
    mBigImage = bundle.getString("bigImg", "");
    mUrl = bundle.getString("url", "");

    // The empty-string default makes parseInt throw, so a missing id ends up as -1, the same as a
    // non-numeric one.
    try {
      mCustomId = Integer.parseInt(bundle.getString("id", ""));
    } catch (NumberFormatException notNumericId) {
      mCustomId = -1;
    }

    try {
      mConversationId = Integer.parseInt(bundle.getString("conversationId", ""));
    } catch (NumberFormatException notNumericId) {
      mConversationId = -1;
    }
  }

  private void addContent(final NotificationCompat.Builder builder) {
    // The big-picture style is added only on Jelly Bean or later and only when bigImg is present;
    // title, text and icon are set either way.
    if (CompatUtil.IS_AT_LEAST_JELLY_BEAN && !StringUtil.isNullOrBlank(mBigImage)) {
      handleBigPictureNotification(builder);
    }
    handleDefaultNotification(builder);
  }

  private void handleDefaultNotification(final NotificationCompat.Builder builder) {
    builder.setContentTitle(mTitle);
    builder.setContentText(mText);

    if (!StringUtil.isNullOrBlank(mImage)) {
      // If loading the image fails, the error is logged and the notification is still posted
      // without a large icon.
      try {
        builder.setLargeIcon(ImageService.get(mImage));
      } catch (Exception e) {
        Logger.e(TAG, e.getMessage());
      }
    }
  }

  private void handleBigPictureNotification(final NotificationCompat.Builder builder) {
    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
    if (!StringUtil.isNullOrBlank(mSummary)) {
      bigPictureStyle.setSummaryText(mSummary);
    }
    try {
      bigPictureStyle.bigPicture(ImageService.get(mBigImage));
    } catch (Exception e) {
      Logger.e(TAG, e.getMessage());
    }
    builder.setStyle(bigPictureStyle);
  }

  private void setContentIntent(Context context, NotificationCompat.Builder builder) {
    Intent intent = new Intent("NOTIFICATION_CLICKED_ACTION");
    intent.putExtra("NOTIFICATION_ID", mNotificationId);
    intent.putExtra("NOTIFICATION_DATA", mUrl);
    intent.putExtra("NOTIFICATION_CONVERSATION_ID", mConversationId);
    intent.putExtra("NOTIFICATION_ALM_ID", mCustomId);

    // The request code is the conversation ID and the action never changes, so messages for one
    // conversation share this PendingIntent and FLAG_UPDATE_CURRENT overwrites its extras with the
    // latest values; every message without a conversation shares request code -1.
    PendingIntent contentIntent = PendingIntent.getBroadcast(context, mConversationId, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);

    builder.setContentIntent(contentIntent);
  }

  private void setDeleteIntent(Context context, NotificationCompat.Builder builder) {
    Intent intent = new Intent("NOTIFICATION_DELETED_ACTION");
    intent.putExtra("NOTIFICATION_ID", mNotificationId);
    intent.putExtra("NOTIFICATION_CONVERSATION_ID", mConversationId);

    // FLAG_CANCEL_CURRENT cancels any earlier delete PendingIntent with this request code before
    // creating the new one.
    PendingIntent deleteIntent = PendingIntent.getBroadcast(context, mConversationId, intent,
        PendingIntent.FLAG_CANCEL_CURRENT);

    builder.setDeleteIntent(deleteIntent);
  }

}
