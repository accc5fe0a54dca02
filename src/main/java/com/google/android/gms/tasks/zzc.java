/*
 * Runs one of many unrelated jobs on a thread, chosen in run() by $r8$classId, with zza and zzb
 * holding that job's inputs. The jobs include task continuations and listener delivery, future
 * callbacks, and toolbar overflow and inset-animation steps. Others cover WorkManager scheduling,
 * Play services connection, sign-in and error resolution, ML Kit latency aggregation, and a worker
 * for SequentialExecutor. The field types depend on the id, so an id paired with the wrong objects
 * fails with a ClassCastException only when run() reaches that case. Id 25 keeps mutable state:
 * workOnQueue stores the runnable it is executing in zza, and toString reports it or the
 * executor's state.
 */
package com.google.android.gms.tasks;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.view.menu.CascadingMenuPopup$3$1;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuPresenter$OverflowPopup;
import androidx.appcompat.widget.AppCompatTextHelper$1;
import androidx.appcompat.widget.Toolbar$3;
import androidx.camera.core.impl.utils.futures.ChainingListenableFuture;
import androidx.camera.core.impl.utils.futures.FutureCallback;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.processing.Edge;
import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsAnimationCompat$Impl21;
import androidx.emoji2.text.EmojiCompat$CompatInternal19;
import androidx.room.SharedSQLiteStatement;
import androidx.room.TransactionExecutor;
import androidx.work.Logger$LogcatLogger;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkerWrapper;
import androidx.work.impl.background.greedy.DelayedWorkTracker;
import androidx.work.impl.constraints.WorkConstraintsTrackerKt;
import androidx.work.impl.foreground.SystemForegroundDispatcher;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecKt;

import com.google.android.gms.cloudmessaging.zzj;
import com.google.android.gms.cloudmessaging.zzp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api$Client;
import com.google.android.gms.common.api.GoogleApiActivity;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.ListenerHolder$Notifier;
import com.google.android.gms.common.api.internal.zaae;
import com.google.android.gms.common.api.internal.zabq;
import com.google.android.gms.common.api.internal.zabx;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.common.api.internal.zam;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.common.internal.zac;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.internal.zzah;
import com.google.android.gms.internal.mlkit_common.zzrq;
import com.google.android.gms.internal.mlkit_common.zzsu;
import com.google.android.gms.internal.mlkit_vision_barcode.zzbg;
import com.google.android.gms.internal.mlkit_vision_barcode.zzbm;
import com.google.android.gms.internal.mlkit_vision_barcode.zzbq;
import com.google.android.gms.internal.mlkit_vision_barcode.zzbw;
import com.google.android.gms.internal.mlkit_vision_barcode.zzfi;
import com.google.android.gms.internal.mlkit_vision_barcode.zzft;
import com.google.android.gms.internal.mlkit_vision_barcode.zzfv;
import com.google.android.gms.internal.mlkit_vision_barcode.zzqb;
import com.google.android.gms.internal.mlkit_vision_barcode.zzqd;
import com.google.android.gms.internal.mlkit_vision_barcode.zzra;
import com.google.android.gms.internal.mlkit_vision_barcode.zzrc;
import com.google.android.gms.internal.mlkit_vision_barcode.zzwp;
import com.google.android.gms.internal.mlkit_vision_text_common.zzag;
import com.google.android.gms.internal.mlkit_vision_text_common.zzan;
import com.google.android.gms.internal.mlkit_vision_text_common.zzao;
import com.google.android.gms.internal.mlkit_vision_text_common.zzep;
import com.google.android.gms.internal.mlkit_vision_text_common.zzes;
import com.google.android.gms.internal.mlkit_vision_text_common.zzeu;
import com.google.android.gms.internal.mlkit_vision_text_common.zznw;
import com.google.android.gms.internal.mlkit_vision_text_common.zzot;
import com.google.android.gms.internal.mlkit_vision_text_common.zzov;
import com.google.android.gms.internal.mlkit_vision_text_common.zzuc;
import com.google.android.gms.location.zzo;
import com.google.android.gms.signin.internal.zak;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.FirebaseException;
import com.google.firebase.concurrent.SequentialExecutor;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.crashlytics.internal.settings.SettingsController;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.internal.zzl;
import com.google.mlkit.vision.text.internal.TextRecognizerTaskWithResource;

import io.sentry.DiagnosticLogger;
import io.sentry.JsonObjectSerializer;
import io.sentry.Scope$SessionPair;
import io.sentry.SentryEnvelope;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import kotlinx.coroutines.JobImpl;

import okhttp3.Request;
import okhttp3.internal.connection.Exchange;
import okhttp3.internal.http.StatusLine;

public final class zzc implements Runnable {
    // Selects which of the merged tasks run() performs.
    public final int $r8$classId;
    /**
     * Not final because the id 25 worker overwrites it with each runnable it runs and sets it back
     * to null afterward; for every other id it holds the constructor's first input.
     */
    public Object zza;
    /**
     * Second input of the job, usually the handler, callback or owner that receives the outcome of
     * zza.
     */
    public final Object zzb;

    /**
     * Stores the inputs as given; the id must match a case in run() whose casts fit these two
     * objects.
     */
    public zzc(int classId, Object primary, Object secondary) {
        this.$r8$classId = classId;
        this.zza = primary;
        this.zzb = secondary;
    }

    // Takes the two objects in reverse order; the flag only tells this constructor apart.
    public zzc(int classId, Object secondary, Object primary, boolean reversed) {
        this.$r8$classId = classId;
        this.zzb = secondary;
        this.zza = primary;
    }

    /**
     * Fixes the id to 17, so run() aggregates barcode latencies from the zzwp pending map and
     * sends the events with the options object.
     */
    public zzc(zzwp logger, JsonObjectSerializer options) {
        this.$r8$classId = 17;
        zzrc defaultEvent = zzrc.UNKNOWN_EVENT;
        this.zza = logger;
        this.zzb = options;
    }

    /**
     * Fixes the id to 18, so run() takes the text-recognition path, the counterpart of id 17 for a
     * zzuc logger.
     */
    public zzc(zzuc logger, JsonObjectSerializer options) {
        this.$r8$classId = 18;
        zzov defaultEvent = zzov.UNKNOWN_EVENT;
        this.zza = logger;
        this.zzb = options;
    }

    /**
     * Leaves zza null; workOnQueue later fills it with the runnable currently executing, which
     * toString then reports.
     */
    public zzc(SequentialExecutor executor) {
        this.$r8$classId = 25;
        this.zzb = executor;
    }

    /**
     * Keeps only the view and the animator for case 6, which needs nothing else; the animation and
     * pair arguments are not stored.
     */
    public zzc(View view, WindowInsetsAnimationCompat animation, Scope$SessionPair pair, ValueAnimator animator) {
        this.$r8$classId = 6;
        this.zza = view;
        this.zzb = animator;
    }

    /**
     * Precondition: the zzw task in zza must hold an exception, or checkNotNull throws. The
     * listener is read and called under zzh's zzb lock, and a listener already set to null is
     * skipped.
     */
    private final void run$com$google$android$gms$tasks$zzk() {
        synchronized (((zzh) this.zzb).zzb) {
            OnFailureListener onFailureListener = (OnFailureListener) ((zzh) this.zzb).zzc;
            if (onFailureListener != null) {
                Exception exception = ((zzw) this.zza).getException();
                zzah.checkNotNull(exception);
                onFailureListener.onFailure(exception);
            }
        }
    }

    /**
     * Success counterpart of the failure helper: it reads the listener under the same zzh lock and
     * passes it the zzw task's getResult(), skipping a null listener.
     */
    private final void run$com$google$android$gms$tasks$zzm() {
        synchronized (((zzh) this.zzb).zzb) {
            OnSuccessListener onSuccessListener = (OnSuccessListener) ((zzh) this.zzb).zzc;
            if (onSuccessListener != null) {
                onSuccessListener.onSuccess(((zzw) this.zza).getResult());
            }
        }
    }

    /**
     * Copies both fields into locals once, then each case casts them to the types that case needs.
     * Every case returns or throws, so no case falls through into the next.
     */
    @Override // java.lang.Runnable
    public final void run() {
        Object result;
        int i = this.$r8$classId;
        Object secondary = this.zzb;
        Object primary = this.zza;
        switch (i) {
            // Continuation that maps a finished task to a value: zzb.then(task) runs and its
            // result or exception completes the zzc target.
            case 0:
                // A set zzd flag on the source task skips then() and calls zzc.zzc() on the target
                // instead. Otherwise a RuntimeExecutionException is unwrapped, so the target fails
                // with the original Exception cause rather than the wrapper.
                if (!((zzw) primary).zzd) {
                    try {
                        result = ((zzd) secondary).zzb.then((zzw) primary);
                    } catch (RuntimeExecutionException e) {
                        if (e.getCause() instanceof Exception) {
                            ((zzd) secondary).zzc.zza((Exception) e.getCause());
                            return;
                        } else {
                            ((zzd) secondary).zzc.zza(e);
                            return;
                        }
                    } catch (Exception e2) {
                        ((zzd) secondary).zzc.zza(e2);
                        return;
                    }
                    ((zzd) secondary).zzc.zzb(result);
                    return;
                }
                ((zzd) secondary).zzc.zzc();
                return;
            // Delivers a completed ListenableFuture to a FutureCallback. getDone never blocks, so
            // the future must already be done when this runs.
            case 1: {
                FutureCallback callback = (FutureCallback) secondary;
                try {
                    result = Futures.getDone((ListenableFuture) primary);
                } catch (ExecutionException e4) {
                    Throwable cause = e4.getCause();
                    // An ExecutionException with no cause is passed on as itself, so onFailure
                    // never receives null. RuntimeException and Error from getDone are reported
                    // the same way.
                    if (cause == null) {
                        callback.onFailure(e4);
                    } else {
                        callback.onFailure(cause);
                    }
                    return;
                } catch (RuntimeException | Error e5) {
                    callback.onFailure(e5);
                    return;
                }
                callback.onSuccess(result);
                return;
            }
            // Posted opener for the action menu overflow. It tells the menu callback about the
            // mode change first, then shows the popup only while the menu view is attached to a
            // window.
            case 2: {
                ActionMenuPresenter actionMenuPresenter = (ActionMenuPresenter) secondary;
                MenuBuilder menuBuilder = actionMenuPresenter.mMenu;
                if (menuBuilder != null) {
                    Toolbar$3 menuCallback = menuBuilder.mCallback;
                    if (menuCallback != null) {
                        menuCallback.onMenuModeChange(menuBuilder);
                    }
                }
                View view = (View) actionMenuPresenter.mMenuView;
                if (view != null && view.getWindowToken() != null) {
                    ActionMenuPresenter$OverflowPopup overflowPopup = (ActionMenuPresenter$OverflowPopup) primary;
                    // A popup that is already showing is just recorded. A hidden one is shown and
                    // recorded only if it has an anchor view; without an anchor, mOverflowPopup is
                    // left unchanged.
                    if (!overflowPopup.isShowing()) {
                        if (overflowPopup.mAnchorView != null) {
                            overflowPopup.showPopup(0, 0, false, false);
                            actionMenuPresenter.mOverflowPopup = overflowPopup;
                        }
                    } else {
                        actionMenuPresenter.mOverflowPopup = overflowPopup;
                    }
                }
                // Cleared on every path so the presenter can post a new open request; leaving it
                // set would make it treat an opener as still pending.
                actionMenuPresenter.mPostedOpenRunnable = null;
                return;
            }
            // Copies the input future's outcome to the chained output's completer. The value,
            // cancellation (without interrupting) and the ExecutionException cause are each
            // forwarded, and a null completer drops the outcome.
            case 3:
                // The finally block clears mOutputFuture on every path, including exceptions not
                // caught here, so the chain drops its reference once this step ends.
                try {
                    result = Futures.getUninterruptibly((ListenableFuture) primary);
                    CallbackToFutureAdapter$Completer completer = ((ChainingListenableFuture) secondary).mCompleter;
                    if (completer != null) {
                        completer.set(result);
                    }
                    return;
                } catch (CancellationException unused) {
                    ((ChainingListenableFuture) secondary).cancel(false);
                    return;
                } catch (ExecutionException e6) {
                    Throwable failure = e6.getCause();
                    CallbackToFutureAdapter$Completer failedCompleter = ((ChainingListenableFuture) secondary).mCompleter;
                    if (failedCompleter != null) {
                        failedCompleter.setException(failure);
                        return;
                    }
                    return;
                } finally {
                    ((ChainingListenableFuture) secondary).mOutputFuture = null;
                }
            // Hands the loaded Typeface to the font callback held in zza of the primary object;
            // nothing happens when that callback is null.
            case 4: {
                AppCompatTextHelper$1 fontCallback = (AppCompatTextHelper$1) ((zza) primary).zza;
                if (fontCallback != null) {
                    fontCallback.onFontRetrieved((Typeface) secondary);
                    return;
                }
                return;
            }
            // Passes zzb to the Edge's consumer on this thread.
            case 5:
                ((Edge) primary).accept(secondary);
                return;
            // The start callbacks for the view are dispatched before the animator starts, so
            // listeners get onStart before the first animation frame updates the insets.
            case 6:
                WindowInsetsAnimationCompat$Impl21.dispatchOnStart((View) primary);
                ((ValueAnimator) secondary).start();
                return;
            // Delayed scheduling step: it logs the work id under DelayedWorkTracker's tag, then
            // passes the WorkSpec to the tracker's immediate scheduler.
            case 7: {
                Logger$LogcatLogger logcatLogger = Logger$LogcatLogger.get();
                String tag = DelayedWorkTracker.TAG;
                WorkSpec workSpec = (WorkSpec) primary;
                logcatLogger.debug(tag, "Scheduling work " + workSpec.id);
                ((DelayedWorkTracker) secondary).mImmediateScheduler.schedule(workSpec);
                return;
            }
            // Starts constraint tracking for a foreground work item. The WorkSpec is looked up
            // through the processor under the processor's lock, and the dispatcher's own lock is
            // taken only after the first is released, so the two are never held together.
            case 8: {
                Processor processor = ((SystemForegroundDispatcher) secondary).mWorkManagerImpl.mProcessor;
                String workSpecId = (String) primary;
                WorkSpec workSpec = null;
                Object processorLock = processor.mLock;
                synchronized (processorLock) {
                    WorkerWrapper workerWrapperUnsafe = processor.getWorkerWrapperUnsafe(workSpecId);
                    if (workerWrapperUnsafe != null) {
                        workSpec = workerWrapperUnsafe.workSpec;
                    }
                }
                // Returns when no worker is registered for the id or the spec has no constraints,
                // so only constrained work is tracked.
                if (workSpec == null || !workSpec.hasConstraints()) {
                    return;
                }
                // Both maps are keyed by the spec's generational id and updated under the
                // dispatcher lock. The spec and the job returned by listen() therefore stay paired
                // for later lookup and cancellation.
                synchronized (((SystemForegroundDispatcher) secondary).mLock) {
                    ((SystemForegroundDispatcher) secondary).mWorkSpecById.put(WorkSpecKt.generationalId(workSpec), workSpec);
                    SystemForegroundDispatcher systemForegroundDispatcher = (SystemForegroundDispatcher) secondary;
                    JobImpl job = WorkConstraintsTrackerKt.listen(systemForegroundDispatcher.mConstraintsTracker, workSpec, systemForegroundDispatcher.mTaskExecutor.mTaskDispatcher, systemForegroundDispatcher);
                    ((SystemForegroundDispatcher) secondary).mTrackedWorkSpecs.put(WorkSpecKt.generationalId(workSpec), job);
                }
                return;
            }
            // Transaction step: it runs the queued runnable and always schedules the next one in
            // the finally block, so an exception from one runnable cannot stall the queue.
            case 9:
                try {
                    ((Runnable) secondary).run();
                    return;
                } finally {
                    synchronized (((TransactionExecutor) primary).syncLock) {
                        ((TransactionExecutor) primary).scheduleNext();
                    }
                }
            // Handles a new service binder for the messenger client while holding the client's
            // monitor, so state changes and the queued follow-up are not seen half done.
            case 10: {
                zzp messengerIpcClient = (zzp) primary;
                IBinder iBinder = (IBinder) secondary;
                synchronized (messengerIpcClient) {
                    // A null binder or a RemoteException while wrapping the binder are both sent
                    // to zza(String) with a message, and that ends the case.
                    if (iBinder == null) {
                        messengerIpcClient.zza("Null service connection");
                        return;
                    }
                    try {
                        messengerIpcClient.zzc = new DiagnosticLogger(iBinder);
                    } catch (RemoteException e7) {
                        messengerIpcClient.zza(e7.getMessage());
                        return;
                    }
                    // The state field is set to 2 before zzj is handed to the scheduled executor,
                    // and both happen inside the client's monitor.
                    messengerIpcClient.zza = 2;
                    ((ScheduledExecutorService) messengerIpcClient.zzf.algorithm).execute(new zzj(messengerIpcClient, 0));
                    return;
                }
            }
            // Timeout for a pending request, keyed by its request id in zze.
            case 11: {
                zzp messengerIpcClient = (zzp) primary;
                int requestId = ((com.google.android.gms.cloudmessaging.zzr) secondary).zza;
                synchronized (messengerIpcClient) {
                    // A missing entry means the request was already answered or removed, so the
                    // timeout does nothing. Otherwise the entry is removed and failed with a
                    // FirebaseException whose code is 4, and zzf() runs.
                    com.google.android.gms.cloudmessaging.zzr request = (com.google.android.gms.cloudmessaging.zzr) messengerIpcClient.zze.get(requestId);
                    if (request == null) {
                        return;
                    }
                    Log.w("MessengerIpcClient", "Timing out request: " + requestId);
                    messengerIpcClient.zze.remove(requestId);
                    request.zzc(new FirebaseException(4, "Timed out waiting for response", null));
                    messengerIpcClient.zzf();
                    return;
                }
            }
            // Connection result for a Google API client, applied to the manager's connection
            // record found by ApiKey in zan; with no record, the result is dropped.
            case 12: {
                Exchange exchange = (Exchange) secondary;
                zabq connectionRecord = (zabq) ((GoogleApiManager) exchange.connection).zan.get((ApiKey) exchange.eventListener);
                if (connectionRecord != null) {
                    ConnectionResult connectionResult = (ConnectionResult) primary;
                    // A zzb value of 0 takes the connect path and marks the holder; any other
                    // value is forwarded unchanged to the record through zar.
                    if (connectionResult.zzb == 0) {
                        exchange.hasFailure = true;
                        Api$Client client = (Api$Client) exchange.call;
                        // A client that needs sign-in connects only if the sign-in step (case 14)
                        // already stored an account accessor in finder and scopes in codec.
                        // Otherwise it returns and waits.
                        if (client.requiresSignIn()) {
                            if (exchange.hasFailure) {
                                IAccountAccessor finder = (IAccountAccessor) exchange.finder;
                                if (finder != null) {
                                    client.getRemoteService(finder, (Set) exchange.codec);
                                }
                            }
                            return;
                        }
                        // Clients without sign-in connect with connectionless scopes. A
                        // SecurityException disconnects the client and reports a ConnectionResult
                        // built with code 10 to the record.
                        try {
                            client.getRemoteService(null, client.getScopesForConnectionlessNonSignIn());
                            return;
                        } catch (SecurityException e8) {
                            Log.e("GoogleApiManager", "Failed to get service from broker. ", e8);
                            client.disconnect("Failed to get service from broker.");
                            connectionRecord.zar(new ConnectionResult(10), null);
                            return;
                        }
                    }
                    connectionRecord.zar(connectionResult, null);
                    return;
                }
                return;
            }
            // Calls the notifier with the listener held in mProcessor, skipping it when that
            // listener is null.
            case 13: {
                EmojiCompat$CompatInternal19 listenerHolder = (EmojiCompat$CompatInternal19) primary;
                ListenerHolder$Notifier notifier = (ListenerHolder$Notifier) secondary;
                zzo listener = (zzo) listenerHolder.mProcessor;
                if (listener != null) {
                    notifier.notifyListener(listener);
                    return;
                }
                return;
            }
            // Handles the sign-in response. Each return path ends by disconnecting
            // coordinator.zag, whether the outcome was success or failure.
            case 14: {
                zak signInResponse = (zak) primary;
                ConnectionResult connectionResult = signInResponse.zab;
                zact coordinator = (zact) secondary;
                // A nonzero outer result goes straight to zah.zae. A zero outer result with a
                // nonzero account-resolution result is logged through Log.wtf and also reported
                // through zae.
                if (connectionResult.zzb == 0) {
                    zav resolveAccountResponse = signInResponse.zac;
                    zzah.checkNotNull(resolveAccountResponse);
                    ConnectionResult accountResult = resolveAccountResponse.zac;
                    if (accountResult.zzb != 0) {
                        String valueOf = String.valueOf(accountResult);
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(valueOf), new Exception());
                        coordinator.zah.zae(accountResult);
                        coordinator.zag.disconnect();
                        return;
                    }
                    Exchange exchange2 = coordinator.zah;
                    IBinder accessorBinder = resolveAccountResponse.zab;
                    IAccountAccessor accessor = null;
                    // A null binder leaves the accessor null, which leads to the 'null response'
                    // failure below.
                    if (accessorBinder != null) {
                        // Uses the local accessor if the binder lives in this process, else a remote proxy.
                        IInterface localInterface = accessorBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                        if (localInterface instanceof IAccountAccessor) {
                            accessor = (IAccountAccessor) localInterface;
                        } else {
                            accessor = new com.google.android.gms.common.internal.zzw(accessorBinder, "com.google.android.gms.common.internal.IAccountAccessor", 1);
                        }
                    }
                    exchange2.getClass();
                    Set scopes;
                    // On success the accessor and scopes are stored in finder and codec, where
                    // case 12 reads them. The connection starts here only if case 12 has already
                    // set hasFailure; otherwise case 12 starts it later.
                    if (accessor != null && (scopes = coordinator.zae) != null) {
                        exchange2.finder = accessor;
                        exchange2.codec = scopes;
                        if (exchange2.hasFailure) {
                            ((Api$Client) exchange2.call).getRemoteService(accessor, scopes);
                        }
                    } else {
                        // A missing accessor or scope set is reported as a ConnectionResult built
                        // with code 4.
                        Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                        exchange2.zae(new ConnectionResult(4));
                    }
                } else {
                    coordinator.zah.zae(connectionResult);
                }
                coordinator.zag.disconnect();
                return;
            }
            // Resolves a failed connection for the connectionless lifecycle helper; nothing
            // happens unless the helper's zaa flag is set.
            case 15: {
                zaae lifecycleHelper = (zaae) secondary;
                if (lifecycleHelper.zaa) {
                    ConnectionResult failedResult = ((zam) primary).zab;
                    // A failure that carries its own PendingIntent is resolved by starting
                    // GoogleApiActivity for a result with request code 1. The intent carries the
                    // pending intent and the failing client id.
                    if (failedResult.zzb != 0 && failedResult.zzc != null) {
                        LifecycleCallback lifecycleCallback = lifecycleHelper;
                        Fragment fragment = lifecycleCallback.mLifecycleFragment;
                        Activity activity = lifecycleCallback.getActivity();
                        PendingIntent resolution = failedResult.zzc;
                        zzah.checkNotNull(resolution);
                        int clientId = ((zam) primary).zaa;
                        Intent intent = new Intent(activity, GoogleApiActivity.class);
                        intent.putExtra("pending_intent", resolution);
                        intent.putExtra("failing_client_id", clientId);
                        intent.putExtra("notify_manager", false);
                        fragment.startActivityForResult(intent, 1);
                        return;
                    }
                    Activity activity = lifecycleHelper.getActivity();
                    // If GoogleApiAvailability can build a resolution intent for the code, zag
                    // shows its error dialog and this case ends.
                    if (lifecycleHelper.zac.getErrorResolutionIntent(failedResult.zzb, activity, null) != null) {
                        lifecycleHelper.zac.zag(lifecycleHelper.getActivity(), lifecycleHelper.mLifecycleFragment, failedResult.zzb, lifecycleHelper);
                        return;
                    }
                    // Codes without a resolution, except 18, clear the pending failure in zab and
                    // report it to the manager through zax with the client id.
                    if (failedResult.zzb != 18) {
                        int clientId = ((zam) primary).zaa;
                        lifecycleHelper.zab.set(null);
                        lifecycleHelper.zae.zax(failedResult, clientId);
                        return;
                    }
                    // Play services is updating: show a progress dialog until the package is installed.
                    GoogleApiAvailability googleApiAvailability = lifecycleHelper.zac;
                    Activity updatingActivity = lifecycleHelper.getActivity();
                    googleApiAvailability.getClass();
                    // Indeterminate spinner shown inside the dialog; the constructor's third
                    // argument is a platform style attribute id.
                    ProgressBar progressBar = new ProgressBar(updatingActivity, null, 16842874);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(updatingActivity);
                    builder.setView(progressBar);
                    builder.setMessage(zac.zac(updatingActivity, 18));
                    builder.setPositiveButton("", null);
                    AlertDialog dialog = builder.create();
                    GoogleApiAvailability.zad(updatingActivity, dialog, "GooglePlayServicesUpdatingDialog", lifecycleHelper);
                    Context applicationContext = lifecycleHelper.getActivity().getApplicationContext();
                    SentryEnvelope sentryEnvelope = new SentryEnvelope(this, dialog);
                    lifecycleHelper.zac.getClass();
                    // The receiver listens for package additions so the dialog can react when the
                    // updated package is installed.
                    IntentFilter intentFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
                    intentFilter.addDataScheme("package");
                    zabx packageAddedReceiver = new zabx(sentryEnvelope);
                    // From API level 33 the three-argument registerReceiver overload is used with
                    // a flags value; earlier levels use the two-argument form.
                    if (Build.VERSION.SDK_INT >= 33) {
                        int receiverFlags = Build.VERSION.SDK_INT >= 33 ? 2 : 0;
                        applicationContext.registerReceiver(packageAddedReceiver, intentFilter, receiverFlags);
                    } else {
                        applicationContext.registerReceiver(packageAddedReceiver, intentFilter);
                    }
                    // The context is stored after registration so the receiver can later
                    // unregister itself from that same context.
                    packageAddedReceiver.zaa = applicationContext;
                    // If the check on the application context returns false, the helper clears its
                    // pending failure and posts message 3 to the manager's handler. It then
                    // dismisses the dialog and unregisters the receiver at once.
                    if (!GooglePlayServicesUtil.zza(applicationContext)) {
                        lifecycleHelper.zab.set(null);
                        Handler handler = lifecycleHelper.zae.zar;
                        handler.sendMessage(handler.obtainMessage(3));
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Unregistration runs under the receiver's monitor and nulls zaa, so a
                        // second unregister attempt finds null and does nothing.
                        synchronized (packageAddedReceiver) {
                            Context context = (Context) packageAddedReceiver.zaa;
                            if (context != null) {
                                context.unregisterReceiver(packageAddedReceiver);
                            }
                            packageAddedReceiver.zaa = null;
                        }
                        return;
                    }
                }
                return;
            }
            // Replays lifecycle callbacks that the helper missed by using the fragment's recorded
            // state in zzc. For example, state 3 gives onCreate, onStart and onResume; state 4
            // adds onStop.
            case 16: {
                com.google.android.gms.common.api.internal.zzb lifecycleFragment = (com.google.android.gms.common.api.internal.zzb) secondary;
                int state = lifecycleFragment.zzc;
                zaae lifecycleHelper = (zaae) primary;
                // Only the helper's saved sub-bundle, stored under its own key, is passed to
                // onCreate; null is passed when the fragment has no saved state.
                if (state > 0) {
                    Bundle bundle = lifecycleFragment.zzd;
                    lifecycleHelper.onCreate(bundle != null ? bundle.getBundle("ConnectionlessLifecycleHelper") : null);
                }
                if (lifecycleFragment.zzc >= 2) {
                    lifecycleHelper.onStart();
                }
                if (lifecycleFragment.zzc >= 3) {
                    lifecycleHelper.onResume();
                }
                if (lifecycleFragment.zzc >= 4) {
                    lifecycleHelper.onStop();
                    return;
                }
                return;
            }
            case 17: {
                // Sends one aggregated latency event per key, then drops the pending entries.
                zzwp barcodeLogger = (zzwp) primary;
                // Pending samples are grouped per event type; only the aggregated
                // barcode-detection entry is processed here.
                HashMap pendingEvents = barcodeLogger.zzl;
                zzrc barcodeEventType = zzrc.AGGREGATED_ON_DEVICE_BARCODE_DETECTION;
                zzbw latenciesByKey = (zzbw) pendingEvents.get(barcodeEventType);
                if (latenciesByKey != null) {
                    // Iterates the keys of the multimap. Each key becomes one event whose stats
                    // are built from that key's list of latency samples.
                    for (Object key : (zzbg) latenciesByKey.zzw()) {
                        Collection values = (Collection) latenciesByKey.zza.get(key);
                        if (values == null) {
                            values = new ArrayList(3);
                        }
                        List valueList = (List) values;
                        // The samples are copied into a new ArrayList so that sorting does not
                        // reorder the multimap's own list; RandomAccess lists get the zzbm view,
                        // others the zzbq view.
                        ArrayList latencies = new ArrayList<>(valueList instanceof RandomAccess
                                ? new zzbm(latenciesByKey, key, valueList, null)
                                : new zzbq(latenciesByKey, key, valueList, null));
                        // Sorting comes first because the percentile helper zza is called on the
                        // sorted list.
                        Collections.sort(latencies);
                        zzqb statsBuilder = new zzqb();
                        // The mean is the sum divided by the sample count with integer division:
                        // for samples 30, 10 and 20, the sorted list is 10, 20, 30, the total 60
                        // and the mean 20.
                        long total = 0L;
                        for (Long latency : (ArrayList<Long>) latencies) {
                            total = latency + total;
                        }
                        // Masking with Long.MAX_VALUE clears the sign bit, so each stored stat is
                        // never negative; a nonnegative value such as 20 is unchanged.
                        statsBuilder.zzc = (total / latencies.size()) & Long.MAX_VALUE;
                        // Stats for the 100th, 75th, 50th, 25th and 0th percentiles of the sorted
                        // samples, each from zzwp.zza.
                        statsBuilder.zza = zzwp.zza(latencies, 100.0d) & Long.MAX_VALUE;
                        statsBuilder.zzf = zzwp.zza(latencies, 75.0d) & Long.MAX_VALUE;
                        statsBuilder.zze = zzwp.zza(latencies, 50.0d) & Long.MAX_VALUE;
                        statsBuilder.zzd = zzwp.zza(latencies, 25.0d) & Long.MAX_VALUE;
                        statsBuilder.zzb = zzwp.zza(latencies, 0.0d) & Long.MAX_VALUE;
                        zzqd latencyStats = new zzqd(statsBuilder);
                        int size = latencies.size();
                        JsonObjectSerializer jsonObjectSerializer = (JsonObjectSerializer) secondary;
                        zzft detectionInfo = (zzft) key;
                        Request eventRequest = new Request(5);
                        // The event type is TYPE_THICK or TYPE_THIN depending on the zzl options'
                        // zzh_2 flag.
                        eventRequest.headers = ((zzl) jsonObjectSerializer.jsonReflectionObjectSerializer).zzh_2 ? zzra.TYPE_THICK : zzra.TYPE_THIN;
                        zzfi eventBuilder = new zzfi();
                        // The sample count is masked to a nonnegative int and stored with the key
                        // and the stats built above.
                        eventBuilder.zzd = size & 0x7fffffff;
                        eventBuilder.zzc = detectionInfo;
                        eventBuilder.zze = latencyStats;
                        eventRequest.lazyCacheControl = new zzfv(eventBuilder);
                        StatusLine eventLine = new StatusLine(eventRequest, 0);
                        String detail = barcodeLogger.zzj();
                        // Sending is handed to the shared ML Kit executor with the logger, the
                        // event and a detail string computed now, so this thread does not wait for
                        // it.
                        com.google.mlkit.common.sdkinternal.zzh.INSTANCE.execute(new CascadingMenuPopup$3$1(barcodeLogger, eventLine, barcodeEventType, detail, 2));
                    }
                    // The type's entry is removed only after every key has been sent, so all its
                    // samples are discarded together.
                    pendingEvents.remove(barcodeEventType);
                    return;
                }
                return;
            }
            // Same aggregation as case 17 for text recognition; it differs in the multimap type,
            // the event builders and where the thick or thin flag comes from.
            case 18: {
                // Sends one aggregated latency event per key, then drops the pending entries.
                zzuc textLogger = (zzuc) primary;
                HashMap pendingEvents = textLogger.zzl;
                zzov textEventType = zzov.AGGREGATED_ON_DEVICE_TEXT_DETECTION;
                zzao latenciesByKey = (zzao) pendingEvents.get(textEventType);
                if (latenciesByKey != null) {
                    // The key view is created on first use and cached in the multimap's zza field,
                    // so later runs reuse it.
                    com.google.android.gms.internal.mlkit_vision_text_common.zzab keys = ((zzan) latenciesByKey).zza;
                    if (keys == null) {
                        keys = new com.google.android.gms.internal.mlkit_vision_text_common.zzab(latenciesByKey, latenciesByKey.zza);
                        ((zzan) latenciesByKey).zza = keys;
                    }
                    for (Object key : keys) {
                        Collection values = (Collection) latenciesByKey.zza.get(key);
                        if (values == null) {
                            values = new ArrayList(3);
                        }
                        List valueList = (List) values;
                        ArrayList latencies = new ArrayList<>(valueList instanceof RandomAccess
                                ? new zzag(latenciesByKey, key, valueList, null)
                                : new zzbq(latenciesByKey, key, valueList, null));
                        Collections.sort(latencies);
                        zzqb statsBuilder = new zzqb();
                        long total = 0L;
                        for (Long latency : (ArrayList<Long>) latencies) {
                            total = latency + total;
                        }
                        // Same derivations as for barcodes: integer mean, then 100/75/50/25/0
                        // percentiles from zzuc.zza over the sorted list, each with the sign bit
                        // cleared.
                        statsBuilder.zzc = (total / latencies.size()) & Long.MAX_VALUE;
                        statsBuilder.zza = zzuc.zza(latencies, 100.0d) & Long.MAX_VALUE;
                        statsBuilder.zzf = zzuc.zza(latencies, 75.0d) & Long.MAX_VALUE;
                        statsBuilder.zze = zzuc.zza(latencies, 50.0d) & Long.MAX_VALUE;
                        statsBuilder.zzd = zzuc.zza(latencies, 25.0d) & Long.MAX_VALUE;
                        statsBuilder.zzb = zzuc.zza(latencies, 0.0d) & Long.MAX_VALUE;
                        zznw latencyStats = new zznw(statsBuilder);
                        int size = latencies.size();
                        JsonObjectSerializer jsonObjectSerializer = (JsonObjectSerializer) secondary;
                        zzes detectionInfo = (zzes) key;
                        Request eventRequest = new Request(6);
                        // Thick or thin is read from the recognizer's getIsThickClient().
                        eventRequest.headers = ((TextRecognizerTaskWithResource) jsonObjectSerializer.jsonReflectionObjectSerializer).zzf.getIsThickClient() ? zzot.TYPE_THICK : zzot.TYPE_THIN;
                        zzep eventBuilder = new zzep();
                        eventBuilder.zzb = size & 0x7fffffff;
                        eventBuilder.zza = detectionInfo;
                        eventBuilder.zzc = latencyStats;
                        eventRequest.lazyCacheControl = new zzeu(eventBuilder);
                        StatusLine eventLine = new StatusLine(eventRequest, 0, (byte) 0);
                        String detail = textLogger.zzj();
                        com.google.mlkit.common.sdkinternal.zzh.INSTANCE.execute(new CascadingMenuPopup$3$1(textLogger, eventLine, textEventType, detail, 3));
                    }
                    // Removed after the loop, as in case 17, so this type's pending samples are
                    // sent at most once.
                    pendingEvents.remove(textEventType);
                    return;
                }
                return;
            }
            // Continuation that returns a new task. The target is completed by that task's outcome
            // rather than by a value.
            case 19: {
                zzd continuation = (zzd) secondary;
                zzw continuationTask;
                try {
                    // Exceptions from then() fail the target. A RuntimeExecutionException is
                    // unwrapped to its Exception cause, as in case 0.
                    continuationTask = (zzw) continuation.zzb.then((zzw) primary);
                } catch (RuntimeExecutionException e9) {
                    if (e9.getCause() instanceof Exception) {
                        continuation.zzc.zza((Exception) e9.getCause());
                        return;
                    } else {
                        continuation.zzc.zza(e9);
                        return;
                    }
                } catch (Exception e10) {
                    continuation.zzc.zza(e10);
                    return;
                }
                // A continuation that returns null fails with a NullPointerException instead of
                // leaving the target forever incomplete.
                if (continuationTask == null) {
                    continuation.onFailure(new NullPointerException("Continuation returned null"));
                    return;
                }
                // The continuation object itself is added as success, failure and cancel listener
                // on the returned task, all on TaskExecutors.zza. The returned task's result,
                // error or cancellation then flows into the continuation.
                zzt executor = TaskExecutors.zza;
                continuationTask.addOnSuccessListener(executor, continuation);
                continuationTask.addOnFailureListener(executor, continuation);
                zzh cancelListener = new zzh(executor, (OnCanceledListener) continuation);
                // The cancel listener is added straight to the task's zzb queue, unlike the other
                // two listeners; zzi() is called after all three are added.
                continuationTask.zzb.zza(cancelListener);
                continuationTask.zzi();
                return;
            }
            // Calls the complete listener with the finished task while holding zzh's lock; a null
            // listener is skipped.
            case 20:
                synchronized (((zzh) secondary).zzb) {
                    OnCompleteListener onCompleteListener = (OnCompleteListener) ((zzh) secondary).zzc;
                    if (onCompleteListener != null) {
                        onCompleteListener.onComplete((zzw) primary);
                    }
                    return;
                }
            // Failure delivery; see the helper above.
            case 21:
                run$com$google$android$gms$tasks$zzk();
                return;
            // Success delivery; see the helper above.
            case 22:
                run$com$google$android$gms$tasks$zzm();
                return;
            // Success-only continuation. then() gets the source task's result, and the task it
            // returns drives the continuation's own listeners.
            case 23: {
                zzh successListener = (zzh) secondary;
                zzw nextTask;
                try {
                    // getResult() can throw. A RuntimeExecutionException is unwrapped to its
                    // cause, and a CancellationException goes to onCanceled instead of onFailure.
                    nextTask = ((SuccessContinuation) successListener.zzb).then(((zzw) primary).getResult());
                } catch (RuntimeExecutionException e11) {
                    if (e11.getCause() instanceof Exception) {
                        successListener.onFailure((Exception) e11.getCause());
                        return;
                    } else {
                        successListener.onFailure(e11);
                        return;
                    }
                } catch (CancellationException unused3) {
                    successListener.onCanceled();
                    return;
                } catch (Exception e12) {
                    successListener.onFailure(e12);
                    return;
                }
                // A null returned task is reported as a failure, as in case 19.
                if (nextTask == null) {
                    successListener.onFailure(new NullPointerException("Continuation returned null"));
                    return;
                }
                // As in case 19, the continuation listens to the returned task for success,
                // failure and cancellation on TaskExecutors.zza before zzi() is called.
                zzt executor = TaskExecutors.zza;
                nextTask.addOnSuccessListener(executor, successListener);
                nextTask.addOnFailureListener(executor, successListener);
                zzh cancelListener = new zzh(executor, (OnCanceledListener) successListener);
                nextTask.zzb.zza(cancelListener);
                nextTask.zzi();
                return;
            }
            // Runs the Callable and completes the task with its value or its exception.
            case 24:
                // Throwables that are not Exceptions, such as Errors, are wrapped in
                // RuntimeException so the task still completes with a failure.
                try {
                    ((zzw) primary).zzb(((Callable) secondary).call());
                    return;
                } catch (Exception e13) {
                    ((zzw) primary).zza(e13);
                    return;
                } catch (Throwable th) {
                    ((zzw) primary).zza(new RuntimeException(th));
                    return;
                }
            // Worker for SequentialExecutor.
            case 25:
                try {
                    // An Error escaping the worker sets the state to 1 (IDLE in toString) under
                    // the queue lock before it is rethrown. Otherwise the state would stay RUNNING
                    // and later submissions would find a worker that no longer runs.
                    workOnQueue();
                    return;
                } catch (Error e14) {
                    synchronized (((SequentialExecutor) secondary).queue) {
                        ((SequentialExecutor) secondary).workerRunningState = 1;
                    }
                    throw e14;
                }
            // Hands the settings controller to CrashlyticsCore through its static accessor.
            case 26:
                CrashlyticsCore._access$000((CrashlyticsCore) secondary, (SettingsController) primary);
                return;
            case 27: {
                // Clears collected references while the tracked set still has entries.
                ReferenceQueue referenceQueue = (ReferenceQueue) primary;
                // Loops until the tracked set is empty. remove() blocks until a reference is
                // queued, and an InterruptedException is ignored, so the loop keeps waiting.
                while (!((Set) secondary).isEmpty()) {
                    try {
                        com.google.mlkit.common.sdkinternal.zzd reference = (com.google.mlkit.common.sdkinternal.zzd) referenceQueue.remove();
                        // A reference no longer in its owner's set was already handled, so the
                        // loop skips it and waits for the next one.
                        if (!reference.zza.remove(reference)) {
                            continue;
                        }
                        reference.clear();
                        // getClass() on zzb throws a NullPointerException if zzb is null.
                        reference.zzb.getClass();
                    } catch (InterruptedException ignored) {
                    }
                }
                return;
            }
            // Runs an ML Kit Callable and completes the TaskCompletionSource.
            case 28: {
                Callable callable = (Callable) primary;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) secondary;
                // MlKitException is passed on as is; any other Exception is wrapped in an
                // MlKitException with a generic message and the original as its cause.
                try {
                    result = callable.call();
                } catch (MlKitException e15) {
                    taskCompletionSource.setException(e15);
                    return;
                } catch (Exception e16) {
                    taskCompletionSource.setException(new MlKitException("Internal error has occurred when executing ML Kit tasks", e16));
                    return;
                }
                taskCompletionSource.setResult(result);
                return;
            }
            // Every other id: release step for a shared statement plus cache reset, which finally
            // completes the task with null.
            default: {
                SharedSQLiteStatement statement = (SharedSQLiteStatement) primary;
                // The counter tracks outstanding users of the statement. Dropping below zero means
                // more releases than acquisitions, which throws IllegalStateException before
                // anything is cleared.
                int remaining = ((AtomicInteger) statement.stmt$delegate).decrementAndGet();
                if (remaining < 0) {
                    throw new IllegalStateException();
                }
                // Only the last user, whose decrement gives 0, releases the statement and clears
                // the lock flag. For example, a count of 2 becomes 1, and then 0 on the next call,
                // which releases it.
                if (remaining == 0) {
                    statement.release();
                    ((AtomicBoolean) statement.lock).set(false);
                }
                // Both static caches are cleared and the source completed with null, but only when
                // the counter check above did not throw.
                zzrq.zza.clear();
                zzsu.zza.clear();
                ((TaskCompletionSource) secondary).setResult(null);
                return;
            }
        }
    }

    /**
     * Only ids 1 and 25 have custom text; every other id uses Object.toString().
     */
    @Override
    public String toString() {
        String str;
        switch (this.$r8$classId) {
            case 1:
                return zzc.class.getSimpleName() + "," + ((FutureCallback) this.zzb);
            // The worker shows the runnable it is executing. When idle between tasks it shows the
            // executor's state: 1 IDLE, 2 QUEUING, 3 QUEUED, 4 RUNNING; any other value prints as
            // "null".
            case 25:
                Runnable running = (Runnable) this.zza;
                if (running != null) {
                    str = "SequentialExecutorWorker{running=" + running + "}";
                } else {
                    StringBuilder sb = new StringBuilder("SequentialExecutorWorker{state=");
                    int workerRunningState = ((SequentialExecutor) this.zzb).workerRunningState;
                    switch (workerRunningState) {
                        case 1:
                            str = "IDLE";
                            break;
                        case 2:
                            str = "QUEUING";
                            break;
                        case 3:
                            str = "QUEUED";
                            break;
                        case 4:
                            str = "RUNNING";
                            break;
                        default:
                            str = "null";
                            break;
                    }
                    sb.append(str);
                    sb.append("}");
                    str = sb.toString();
                }
                return str;
            default:
                return super.toString();
        }
    }

    /**
     * Drains the executor queue on the calling thread, one runnable at a time. State changes and
     * polling happen under the queue lock, and runnables run outside it, so submitters are not
     * blocked while a task runs.
     */
    public void workOnQueue() {
        boolean hasSetRunning = false;
        boolean interruptedDuringTask = false;
        try {
            while (true) {
                SequentialExecutor executor = (SequentialExecutor) this.zzb;
                synchronized (executor.queue) {
                    // The RUNNING claim and workerRunCount increment happen once per call, on the
                    // first pass; later passes only poll.
                    if (!hasSetRunning) {
                        // Another worker is already RUNNING.
                        if (executor.workerRunningState == 4) {
                            return;
                        }
                        // workerRunCount rises once per worker start, not once per task.
                        executor.workerRunCount += 1L;
                        executor.workerRunningState = 4;
                        hasSetRunning = true;
                    }
                    // The polled runnable is kept in zza so toString can show what is running. An
                    // empty queue sets the state back to IDLE inside the same lock, so a submitter
                    // sees either RUNNING with the item still queued or IDLE.
                    this.zza = (Runnable) executor.queue.poll();
                    if (this.zza == null) {
                        // Queue drained: back to IDLE.
                        executor.workerRunningState = 1;
                        return;
                    }
                }
                // Clears the thread's interrupt flag before each task so an interrupt from one
                // task does not reach the next. Any interrupt seen is remembered in the flag.
                interruptedDuringTask |= Thread.interrupted();
                // A RuntimeException from a task is logged at SEVERE and the loop continues with
                // the next runnable. Errors are not caught here and end the loop.
                try {
                    ((Runnable) this.zza).run();
                } catch (RuntimeException e) {
                    SequentialExecutor.log.log(Level.SEVERE, "Exception while executing runnable " + this.zza, e);
                } finally {
                    // zza is cleared after each task, whether it finished or threw, so toString
                    // stops reporting a finished runnable.
                    this.zza = null;
                }
            }
        } finally {
            // Restore an interrupt that a task swallowed.
            if (interruptedDuringTask) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
