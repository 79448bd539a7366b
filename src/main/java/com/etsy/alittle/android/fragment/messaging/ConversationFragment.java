/*
 * Shows a single messaging conversation as a paged, reversed message list with a compose box,
 * optional file attachment, photo viewer and delete action. onViewCreated wires every listener,
 * creates the list adapter and then calls loadData, which fetches the conversation itself first
 * and then older pages as the user scrolls. A sent message is inserted right away under a
 * temporary id, and the server reply later replaces it or marks it failed by looking up that id.
 * Deleting goes confirm dialog, then loading dialog, then the remove request, whose status decides
 * whether the host activity finishes. The fragment must be hosted by ConversationActivity, which
 * owns the photo view frame.
 */
package com.etsy.alittle.android.fragment.messaging;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.ConversationActivity;
import com.etsy.alittle.android.adapter.RecyclerMessageAdapter;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.common.TimezoneDate;
import com.etsy.alittle.android.entity.messaging.Conversation;
import com.etsy.alittle.android.entity.messaging.Message;
import com.etsy.alittle.android.entity.messaging.Messages;
import com.etsy.alittle.android.entity.messaging.Participant;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.service.MessagingService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.ExcerptLayout;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Dialog;
import com.etsy.alittle.android.util.FileUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

import uk.co.senab.photoview.PhotoView;

public class ConversationFragment extends AbstractInfiniteLoadingVerticalFragment<Message>
{
    private static final String TAG = ConversationFragment.class.getSimpleName();
    private int mConversationId;
    /**
     * Source of temporary ids for messages not yet confirmed by the server; each send takes the
     * current value and decrements it, so ids run Integer.MAX_VALUE, MAX_VALUE - 1 and so on, far
     * from real ids, and the reply callbacks can find their placeholder by id.
     */
    private int newConversationId = Integer.MAX_VALUE;

    @InjectView(R.id.order_name)
    private ExcerptLayout mExcerptLayout;

    @InjectView(R.id.message_text)
    private EditText mMessage;

    @InjectView(R.id.message_send)
    private ImageButton mSendButton;

    @InjectView(R.id.message_picture)
    private ImageView mAttachmentPicture;

    @InjectView(R.id.message_attachment_name)
    private HidableTextView mAttachmentName;

    @InjectView(R.id.message_remove_attachment)
    private View mAttachmentRemove;

    @InjectView(R.id.message_attachment_frame)
    private View mAttachmentFrame;

    @InjectView(R.id.message_attachment)
    private ImageButton mAttachmentButton;

    /**
     * Local path of the file picked for the next message, or null when there is none;
     * setAttachment keeps the preview views in step with it.
     */
    private String mAttachment;

    private FrameLayout mPhotoViewFrame;
    private PhotoView mPhotoView;

    /**
     * Type and reference id come from the conversation response; types 2 and 3 pick the product or
     * order route in goToReference and the reference menu title.
     */
    private int mConversationType;
    private int mConversationReference;
    /**
     * Id of the other participant when that member is a seller, or -1, which removes the seller
     * menu item.
     */
    private int mConversationSellerId = -1;

    /**
     * Messages loaded so far versus the server total; loadData stops fetching pages once the first
     * reaches the second. Locally sent messages are not counted.
     */
    private int mCurrentMessageCount = 0;
    private int mTotalMessageCount;

    private MaterialDialog mRemoveDialog;

    @Inject
    private LoadingDialogFragment mLoadingDialog;

    private String mConversationAuthor;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_conversation;
    }

    /**
     * Arguments are read back in onViewCreated; name and subject are optional there, so either may
     * be absent from a bundle built elsewhere.
     */
    public static ConversationFragment newInstance(int conversationId, String conversationName,
            String conversationSubject)
    {
        ConversationFragment fragment = new ConversationFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("conversationId", conversationId);
        bundle.putString("conversationName", conversationName);
        bundle.putString("conversationSubject", conversationSubject);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mExcerptLayout.displayReadMoreButton(false);

        final AlphaAnimation alphaInAnimation = new AlphaAnimation(0.0f, 1.0f);
        final AlphaAnimation alphaOutAnimation = new AlphaAnimation(1.0f, 0.0f);

        // -1 marks the state before the conversation is fetched; loadData compares currentPage
        // with it to choose the conversation request over the page request.
        mFirstPage = -1;
        setEnabled(false);

        setHasOptionsMenu(true);

        // Casts the host activity without checking, so this fragment only works inside
        // ConversationActivity.
        mPhotoViewFrame = ((ConversationActivity) getBaseActivity()).getPhotoViewFrame();
        mPhotoView = ((ConversationActivity) getBaseActivity()).getPhotoView();

        // Confirming deletion only shows the loading dialog; the request itself starts from the
        // dialog's displayed callback, so it never runs before the dialog is on screen.
        mRemoveDialog = Dialog.createDeleteDialog(getContext(), new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                showLoadingDialog();
            }
        });

        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener()
        {
            @Override
            public void onLoadingDialogDisplayed()
            {
                applyDeleteConversation();
            }

            @Override
            public void onLoadingDialogDismissed()
            {
                // Status 3 is the value applyDeleteConversation sets after a successful removal;
                // any other status leaves the confirm dialog and activity open.
                if (mLoadingDialog.getStatus() == 3)
                {
                    mRemoveDialog.dismiss();
                    getActivity().finish();
                }
            }
        });

        // The adapter gets the item animator's add, remove, move and change durations, in that
        // order.
        init(new RecyclerMessageAdapter(this, new long[] {
                mRecyclerView.getItemAnimator().getAddDuration(), mRecyclerView.getItemAnimator().getRemoveDuration(),
                mRecyclerView.getItemAnimator().getMoveDuration(), mRecyclerView.getItemAnimator().getChangeDuration()
        }), true);

        mConversationId = getArguments().getInt("conversationId");
        if (getArguments().containsKey("conversationName"))
        {
            mConversationAuthor = getArguments().getString("conversationName");
        }

        // The subject passed in is shown at once; the conversation response later overwrites it
        // with the server's subject.
        if (getArguments().containsKey("conversationSubject"))
        {
            mExcerptLayout.setContentAsTitle();
            mExcerptLayout.setContent(getArguments().getString("conversationSubject", ""));
        }

        // send button
        mSendButton.setEnabled(false);

        // Input stays disabled until the conversation response arrives, and the send button starts
        // fully transparent; the text watcher fades it in once text exists.
        mMessage.setEnabled(false);
        mSendButton.setAlpha(0.0f);

        alphaInAnimation.setDuration(250);
        alphaInAnimation.setInterpolator(new AccelerateInterpolator(1f));
        // The view alpha is set to 1 at the start because a view animation's alpha is multiplied
        // by the view's own; fading in from a view alpha of 0 would stay invisible.
        alphaInAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                mSendButton.setAlpha(1.0f);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                mSendButton.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        alphaOutAnimation.setDuration(250);
        alphaOutAnimation.setInterpolator(new AccelerateInterpolator(1f));
        // At the end of the fade-out the view alpha drops to 0, so the button stays hidden after
        // the animation is no longer applied.
        alphaOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                mSendButton.setAlpha(1.0f);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                mSendButton.setAlpha(0.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        // When the attachment feature is off the button stays INVISIBLE, not GONE, so it still
        // holds its space in the layout, and its click listener is removed.
        if (ConfigService.isFeatureEnabled("MessagingAttachments"))
        {
            mAttachmentButton.setVisibility(View.VISIBLE);

            CompatUtil.setOnClickListener(mAttachmentButton, new TrackingOnClickListener()
            {
                @Override
                public void onViewClick(View v)
                {
                    chooseFile();
                }
            });
        }
        else
        {
            mAttachmentButton.setVisibility(View.INVISIBLE);
            mAttachmentButton.setOnClickListener(null);
        }

        CompatUtil.setOnClickListener(mSendButton, new TrackingOnClickListener()
        {
            @Override
            public void onViewClick(View v)
            {
                // Builds an optimistic local copy of the message from the current user, the
                // current time and the trimmed text, shown before the server answers.
                final Message message = new Message();
                User me = AccountService.getCurrentUser();
                Participant participant = new Participant();
                Participant.Member member = new Participant.Member();
                TimezoneDate date = new TimezoneDate();

                // The picked attachment is copied into the message, then cleared right away so the
                // preview closes and the next message starts without it.
                if (mAttachment != null)
                {
                    Message.File file = new Message.File();
                    file.setPath(FileUtil.getFilename(mAttachment));
                    file.setWebPath(mAttachment);
                    message.setFiles(Collections.singletonList(file));
                    message.setFileCount(1);
                    setAttachment(null);
                }
                else
                {
                    message.setFileCount(0);
                }

                date.setDate(new Date());

                member.setId(me.getId());
                member.setLogin(me.getUsername());
                member.setAvatarUrl(me.getAvatarUrl());
                participant.setMember(member);

                // set the id very high
                message.setId(newConversationId--);
                message.setContent(mMessage.getText().toString().trim());
                message.setCreationTime(date);
                message.setAuthor(participant);
                message.setSending(true);
                message.setConversationId(mConversationId);

                // Index 0 is where new messages go because addItems reverses every loaded page,
                // keeping the newest message at the start of the list.
                adapter.addItem(0, message);

                // The full refresh waits for the add animation duration so that the insertion
                // animation is not cut short.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.notifyDataSetChanged();
                    }
                }, mRecyclerView.getItemAnimator().getAddDuration());

                mMessage.setText("");

                mRecyclerView.scrollToPosition(0);

                // The event value is the length of the trimmed text.
                AnalyticsService.sendEvent(AnalyticsService.Category.USER, "send_conversation_message",
                        AnalyticsService.Gesture.NONE, null, message.getContent().length());

                MessagingService.addMessage(mConversationId, message, new DAOCallback<Message>()
                {
                    @Override
                    public Fragment getSourceFragment()
                    {
                        return ConversationFragment.this;
                    }

                    @Override
                    public void onResponse(Message response)
                    {
                        // The placeholder is found by its temporary id; when it is gone, for
                        // example after a reload, the reply is ignored.
                        int position = adapter.getItemPositionById(message.getId());

                        if (position >= 0)
                        {
                            // The server's message replaces the placeholder, so the temporary id
                            // leaves the list; on success the event value is 1 and on API error it
                            // is 0.
                            adapter.getItems().set(position, response);
                            adapter.notifyItemChanged(position);

                            AnalyticsService.sendEvent(AnalyticsService.Category.USER, "sent_conversation_message",
                                    AnalyticsService.Gesture.NONE, null, 1);
                        }
                    }

                    @Override
                    public void onAPIError(ApiException error)
                    {
                        int position = adapter.getItemPositionById(message.getId());

                        if (position >= 0)
                        {
                            adapter.getItems().get(position).setFailedSent(true);
                            adapter.notifyItemChanged(position);

                            AnalyticsService.sendEvent(AnalyticsService.Category.USER, "sent_conversation_message",
                                    AnalyticsService.Gesture.NONE, null, 0);
                        }
                    }

                    // A network failure marks the message failed like an API error but sends no
                    // analytics event.
                    @Override
                    public void onRequestError(VolleyError error)
                    {
                        int position = adapter.getItemPositionById(message.getId());

                        if (position >= 0)
                        {
                            adapter.getItems().get(position).setFailedSent(true);
                            adapter.notifyItemChanged(position);
                        }
                    }
                });
            }
        });

        // Used by the scroll listener to close the keyboard.
        final InputMethodManager imm = (InputMethodManager) mMessage.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Clears any scroll listeners already attached, including any from the base class, so this
        // one alone drives paging.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = mRecyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = ((LinearLayoutManager) mLayoutManager).findFirstVisibleItemPosition();

                // This local shadows the inherited firstVisibleItem field, which is also set
                // above; both hold the same position.
                int firstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                        .findFirstVisibleItemPosition();

                // Scrolling with negative dy while typing drops focus and hides the keyboard.
                if (mMessage.hasFocus() && dy < 0)
                {
                    mMessage.clearFocus();
                    imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
                }

                // Paging trigger, e.g. 20 items with 8 visible and the first at position 10: 20 -
                // 8 = 12 and 10 + 2 = 12, so 12 <= 12 loads the next page; loadData itself ignores
                // calls while loading or when no page is left.
                if (!adapter.isErrorVisible() && !isLoading
                        && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 2))
                {
                    loadData();
                }
            }
        });

        mMessage.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Only an empty field disables sending; text of only spaces still enables it, and
                // the content is trimmed when sent.
                if (s.length() == 0)
                {
                    mSendButton.setEnabled(false);

                    if (mSendButton.getAlpha() > 0.0f)
                    {
                        mSendButton.startAnimation(alphaOutAnimation);
                    }
                }
                else
                {
                    mSendButton.setEnabled(true);

                    if (mSendButton.getAlpha() < 1.0f)
                    {
                        mSendButton.startAnimation(alphaInAnimation);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        loadData();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Uses the name passed in the arguments until the conversation response sets the other
        // participant's login as the title.
        if (!StringUtil.isNullOrBlank(mConversationAuthor))
        {
            getBaseActivity().setActivityTitle(mConversationAuthor);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.conversation, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Type 2 and type 3 retitle the reference action for their targets; any other type,
        // including the default 0 before the conversation loads, removes it. invalidateOptionsMenu
        // after the response rebuilds the menu with the loaded type.
        if (menu.findItem(R.id.action_reference) != null)
        {
            switch (mConversationType)
            {
            case 2:
                menu.findItem(R.id.action_reference).setTitle(R.string.conversation_action_go_product);
                break;
            case 3:
                menu.findItem(R.id.action_reference).setTitle(R.string.action_go_order);
                break;
            default:
                menu.removeItem(R.id.action_reference);
                break;
            }
        }

        if (mConversationSellerId < 0)
        {
            menu.removeItem(R.id.action_to_seller);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
        case android.R.id.home:
            // simulate a back press
            getActivity().onBackPressed();
            break;
        case R.id.action_delete:
            deleteConversation();
            break;
        case R.id.action_to_seller:
            Navigator.navigate(getContext(), "alm:///sellers/{seller_id}", new Navigator.Param("seller_id",
                    mConversationSellerId));
            break;
        case R.id.action_reference:
            goToReference();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void refreshData()
    {
        loadData();
    }

    /**
     * Each addItems overload reverses the list in place before passing it on, so the caller's list
     * is reordered too and the newest message ends up first.
     */
    @Override
    public void addItems(List<Message> messages)
    {
        Collections.reverse(messages);
        super.addItems(messages);
    }

    @Override
    public void addItems(int pos, List<Message> messages)
    {
        Collections.reverse(messages);
        super.addItems(pos, messages);
    }

    @Override
    public void addItems(List<Message> messages, int perPage)
    {
        Collections.reverse(messages);
        super.addItems(messages, perPage);
    }

    @Override
    public void loadData()
    {
        // addMarker shows the loading marker; every branch below removes it again or, on page
        // success, leaves that to the base addItems.
        if (!isLoading && !noPageLeft)
        {
            addMarker();

            isLoading = true;

            // get the conversation data
            if (currentPage == mFirstPage)
            {
                // First call: fetches the conversation, which carries the first messages, the
                // participants, type, reference, subject and total count.
                MessagingService.getConversation(mConversationId, new DAOCallback<Conversation>()
                {
                    @Override
                    public Fragment getSourceFragment()
                    {
                        return ConversationFragment.this;
                    }

                    @Override
                    public void onResponse(Conversation conversation)
                    {
                        if (conversation.getMessages() != null)
                        {
                            addItems(conversation.getMessages());
                        }

                        if (AccountService.userIsLogged())
                        {
                            // The first participant who is not the logged-in user sets the title
                            // and the seller id; later participants are skipped.
                            for (Participant p : conversation.getParticipants())
                            {
                                if (!AccountService.isCurrentUser(p.getMember().getId()))
                                {
                                    getBaseActivity().setActivityTitle(p.getMember().getLogin());

                                    if (p.getMember().isSeller())
                                    {
                                        mConversationSellerId = p.getMember().getId();
                                    }
                                    else
                                    {
                                        mConversationSellerId = -1;
                                    }
                                    break;
                                }
                            }
                        }

                        mConversationType = conversation.getType();
                        mConversationReference = conversation.getReferenceId();
                        // invalidate option menu to refresh the product/order button title
                        getActivity().invalidateOptionsMenu();
                        mExcerptLayout.setContentAsTitle();
                        mExcerptLayout.setContent(conversation.getSubject());
                        if (conversation.getMessages() != null)
                        {
                            mCurrentMessageCount += conversation.getMessages().size();
                        }

                        // The marker is removed only after the messages are added and the header
                        // is updated.
                        removeMarker();

                        handlePlaceholder();

                        // update the current page
                        currentPage =
                                (int) Math.ceil((float) conversation.getMessageCount()
                                        / MessagingService.getMessagesHitsPerPage()) - 1;
                        mTotalMessageCount = conversation.getMessageCount();

                        isLoading = false;

                        // Typing is allowed only after a successful conversation load; the error
                        // paths leave input disabled.
                        mMessage.setEnabled(true);
                    }

                    @Override
                    public void onAPIError(ApiException<Conversation> error)
                    {
                        isLoading = false;
                        removeMarker();
                        addError(error.getStatusCode());
                    }

                    @Override
                    public void onRequestError(VolleyError error)
                    {
                        isLoading = false;
                        removeMarker();
                        addError(error);
                    }
                });
            }
            else if (mCurrentMessageCount < mTotalMessageCount)
            {
                // Later calls fetch the page given by currentPage while fewer messages are loaded
                // than the server total reported.
                MessagingService.getMessages(mConversationId, currentPage, new DAOCallback<Messages>()
                {
                    @Override
                    public Fragment getSourceFragment()
                    {
                        return ConversationFragment.this;
                    }

                    @Override
                    public void onResponse(Messages messages)
                    {
                        if (messages.getItems() != null)
                        {
                            // The last item of each fetched page is dropped before insertion; an
                            // empty page has nothing to drop.
                            if (!messages.getItems().isEmpty())
                            {
                                messages.getItems().remove(messages.getItems().size() - 1);
                            }

                            addItems(messages.getItems(), MessagingService.getMessagesHitsPerPage());
                            // The count is taken after the last item is dropped, so it matches
                            // what was inserted.
                            mCurrentMessageCount += messages.getItems().size();

                            isLoading = false;

                            currentPage--;
                        }
                    }

                    @Override
                    public void onAPIError(ApiException error)
                    {
                        isLoading = false;

                        removeMarker();
                    }

                    @Override
                    public void onRequestError(VolleyError volleyError)
                    {
                        isLoading = false;

                        removeMarker();
                    }
                });
            }
            else
            {
                // Once the loaded count reaches the total, paging stops for good; refreshData
                // calls loadData and does not reset this flag.
                noPageLeft = true;
                removeMarker();
            }
        }
    }

    /**
     * A picture path shows a file preview with no name; any other file shows a generic icon and
     * its file name. Passing null hides the frame and clears the name, the remove listener and the
     * image.
     */
    public void setAttachment(String attachment)
    {
        mAttachment = attachment;

        if (mAttachment != null)
        {
            mAttachmentFrame.setVisibility(View.VISIBLE);

            if (FileUtil.isPicture(mAttachment))
            {
                mAttachmentPicture.setAdjustViewBounds(true);
                ImageService.load(new File(mAttachment), mAttachmentPicture);
                mAttachmentName.setText(null);
            }
            else
            {
                mAttachmentPicture.setAdjustViewBounds(false);
                mAttachmentPicture.setImageResource(R.drawable.ic_file);
                mAttachmentName.setText(FileUtil.getFilename(mAttachment));
            }

            // The remove control clears the attachment by calling this method again with null.
            CompatUtil.setOnClickListener(mAttachmentRemove, new TrackingOnClickListener()
            {
                @Override
                public void onViewClick(View v)
                {
                    setAttachment(null);
                }
            });
        }
        else
        {
            mAttachmentFrame.setVisibility(View.GONE);
            mAttachmentName.setText(null);

            mAttachmentRemove.setOnClickListener(null);

            mAttachmentPicture.setImageBitmap(null);
        }
    }

    public void showPhotoView(String imagePath)
    {
        // The old bitmap is cleared first so the previous image does not show while the new one
        // loads.
        mPhotoView.setImageBitmap(null);
        mPhotoViewFrame.setVisibility(View.VISIBLE);
        ImageService.load(imagePath, mPhotoView);
    }

    public void hidePhotoView()
    {
        mPhotoViewFrame.setVisibility(View.GONE);
    }

    public boolean photoViewIsVisible()
    {
        return mPhotoViewFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * The dialog is built in onViewCreated; before that this does nothing.
     */
    public void deleteConversation()
    {
        if (null != mRemoveDialog)
        {
            mRemoveDialog.show();
        }
    }

    /**
     * Only types 2 and 3 have a destination; other types do nothing.
     */
    public void goToReference()
    {
        switch (mConversationType)
        {
        case 2:
            Navigator.navigate(getContext(), "alm:///products/{product_id}", new Navigator.Param("product_id",
                    mConversationReference));
            break;
        case 3:
            Navigator
                    .navigate(getContext(), "alm:///orders/{id}", new Navigator.Param("id", mConversationReference));
            break;
        }
    }

    public void chooseFile()
    {
        // The wildcard MIME type lets the picker offer files of any type.
        FileUtil.chooseFile(getActivity(), "*/*");
    }

    private void showLoadingDialog()
    {
        // Showing this dialog triggers applyDeleteConversation through its displayed listener.
        mLoadingDialog.show(getChildFragmentManager(), "conversationDialog");
    }

    /**
     * Only sets the loading dialog's status; the dismissed listener reads it, and status 3 there
     * closes the confirm dialog and the activity.
     */
    private void applyDeleteConversation()
    {
        MessagingService.removeConversation(mConversationId, new DAOCallback<Conversation>()
        {
            @Override
            public Fragment getSourceFragment()
            {
                return ConversationFragment.this;
            }

            @Override
            public void onResponse(Conversation response)
            {
                mLoadingDialog.setStatus(3);
            }

            @Override
            public void onAPIError(ApiException error)
            {
                mLoadingDialog.setStatus(0);
            }

            @Override
            public void onRequestError(VolleyError error)
            {
                mLoadingDialog.setStatus(0);
            }
        });
    }

    /**
     * Scans from the end of the list and returns true as soon as a message still has its sending
     * flag, which every locally sent message gets when it is created.
     */
    public boolean hasMessagesNotSent()
    {
        for (int i = adapter.getItemCount() - 1; i >= 0; i--)
        {
            final Message item = adapter.getItems().get(i);

            if (item.isSending())
            {
                return true;
            }
        }

        return false;
    }
}
