/*
 * Implements GoogleSignInApi on top of a GoogleApiClient. The sign-in intent comes from the
 * client's zza lookup for Auth.hZ, and the result is rebuilt from the returned Intent's extras.
 * Revoking access first calls zzk's zzajo and zzard on every client from zzarc, then queues a
 * remote call through the given client.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;
import android.os.RemoteException;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.zzaa;
import com.google.android.gms.internal.zzqo;

public class zzc implements GoogleSignInApi {
    public zzc() {
    }

    /**
     * Base for queued calls, bound to Auth.GOOGLE_SIGN_IN_API for the given client.
     */
    abstract class zza<R extends Result> extends zzqo.zza<R, zzd> {
        public zza(GoogleApiClient client) {
            super(Auth.GOOGLE_SIGN_IN_API, client);
        }
    }

    @Override
    public Intent getSignInIntent(GoogleApiClient client) {
        zzaa.zzy(client);
        return client.zza(Auth.hZ).zzajd();
    }

    @Override
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInResult googleSignInResult = null;
        // Returns null when data is null or carries neither extra. When an account is present, any
        // stored status is replaced by Status.xZ, so the status extra only matters for results
        // without an account.
        if(data != null && (data.hasExtra("googleSignInStatus") || data.hasExtra("googleSignInAccount"))) {
            GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount)data.getParcelableExtra("googleSignInAccount");
            Status status = (Status)data.getParcelableExtra("googleSignInStatus");
            if(googleSignInAccount != null) {
                status = Status.xZ;
            }

            googleSignInResult = new GoogleSignInResult(googleSignInAccount, status);
        }

        return googleSignInResult;
    }

    @Override
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        zzk.zzba(client.getContext()).zzajo();
        for (GoogleApiClient otherClient : GoogleApiClient.zzarc()) {
            otherClient.zzard();
        }

        // The queued call passes the service a callback that hands the returned status to mD.zzo,
        // along with the session id. zzb returns the given status unchanged.
        return client.zzb(new zza<Status>(client) {
            protected void zza(zzd service) throws RemoteException {
                ((zzf)service.zzalj()).zzc(new com.google.android.gms.auth.api.signin.internal.zza.zza() {
                    @Override
                    public void zzak(Status status) throws RemoteException {
                        mD.zzo(status);
                    }
                }, g.getSessionId());
            }

            protected Status zzb(Status status) {
                return status;
            }
        });
    }
}
