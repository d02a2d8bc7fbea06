package com.example.jankdetector;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registers a callback with the "cae_qoe_report" system service using raw binder transactions.
 * Keeps the newest results for one expected package.
 */
final class AppQoeResultMonitor {
    private static final String TAG = "AppQoeResultMonitor";
    private static final String SERVICE_NAME = "cae_qoe_report";
    private static final String MANAGER_DESCRIPTOR = "com.obric.cae.libs.l4NetStatus.IQoeStatusReportManager";
    private static final String CALLBACK_DESCRIPTOR = "com.obric.cae.libs.appqoe.IAppQoeCallback";
    /**
     * These codes must match the numbering of the remote interfaces' methods.
     */
    private static final int TRANSACTION_ON_APP_QOE_RESULT = 1;
    private static final int TRANSACTION_REGISTER_APP_QOE_CALLBACK = 3;
    private static final int TRANSACTION_UNREGISTER_APP_QOE_CALLBACK = 4;
    private static final long REGISTER_RETRY_MS = 5000L;
    /**
     * Source bit flags. One report may set several bits, and SOURCE_NONE means the report is the
     * total QoE.
     */
    static final int SOURCE_NONE = 0;
    static final int SOURCE_BYTEDANCE_APP = 1;
    static final int SOURCE_OS_MEDIA = 2;
    static final int SOURCE_AI_QOE = 4;
    static final int SOURCE_L4NET_QOS = 8;

    private final String callingPackage;
    private final AtomicReference<AppQoeValues> latest = new AtomicReference<>(AppQoeValues.EMPTY);
    private final AppQoeCallback callback = new AppQoeCallback();
    private final IBinder.DeathRecipient deathRecipient = this::handleBinderDeath;
    private IBinder manager;
    private boolean started;
    private boolean registered;
    private boolean permanentFailure;
    private long lastRegisterAttemptMillis;
    private String expectedPackage = "";
    private String status = "idle";

    AppQoeResultMonitor(Context context) {
        callingPackage = context.getApplicationContext().getPackageName();
    }

    synchronized void start(String packageName) {
        // A restart drops any previous registration, the expected package and cached values before
        // registering again.
        stop();
        expectedPackage = clean(packageName);
        started = true;
        latest.set(AppQoeValues.EMPTY);
        status = "registering";
        tryRegister();
    }

    /**
     * Retries registration at most every REGISTER_RETRY_MS (5 s) while started, and never after a
     * permission failure. The read clears the values, so each result is returned once.
     */
    AppQoeValues latest() {
        synchronized (this) {
            if (started && !registered && !permanentFailure
                    && System.currentTimeMillis() - lastRegisterAttemptMillis >= REGISTER_RETRY_MS) {
                tryRegister();
            }
        }
        return latest.getAndSet(AppQoeValues.EMPTY);
    }

    synchronized String status() {
        return status;
    }

    /**
     * Caller must hold the monitor lock. The death link is set before registering so a death
     * during registration is seen. On rejection or error it is removed so a dropped instance
     * cannot reset state.
     */
    private void tryRegister() {
        lastRegisterAttemptMillis = System.currentTimeMillis();
        IBinder instance = null;
        boolean deathLinked = false;
        try {
            instance = getService(SERVICE_NAME);
            if (instance == null) {
                status = "service_unavailable";
                Log.w(TAG, SERVICE_NAME + " is unavailable");
                return;
            }
            instance.linkToDeath(deathRecipient, 0);
            deathLinked = true;
            registered = transactCallback(instance, TRANSACTION_REGISTER_APP_QOE_CALLBACK, callback);
            status = registered ? "registered" : "registration_rejected";
            if (registered) {
                manager = instance;
            } else {
                instance.unlinkToDeath(deathRecipient, 0);
            }
            Log.i(TAG, "registerAppQoeCallback registered=" + registered);
        } catch (Exception exception) {
            if (deathLinked && instance != null) instance.unlinkToDeath(deathRecipient, 0);
            manager = null;
            registered = false;
            String message = clean(exception.getMessage());
            // A SecurityException or the "Only phone allowed" message sets permanentFailure, which
            // stops retries from latest() until stop() or start().
            if (exception instanceof SecurityException || message.contains("Only phone allowed")) {
                permanentFailure = true;
                status = "permission_denied:Only phone allowed";
            } else {
                status = "registration_error:" + exception.getClass().getSimpleName();
            }
            Log.w(TAG, "registerAppQoeCallback failed", exception);
        }
    }

    synchronized void stop() {
        IBinder activeManager = manager;
        if (activeManager != null) {
            // Unregisters only when registered and alive. A failure is only logged, and local
            // state is cleared regardless.
            if (registered && activeManager.isBinderAlive()) {
                try {
                    transactCallback(activeManager, TRANSACTION_UNREGISTER_APP_QOE_CALLBACK, callback);
                } catch (Exception exception) {
                    Log.w(TAG, "unregisterAppQoeCallback failed", exception);
                }
            }
            activeManager.unlinkToDeath(deathRecipient, 0);
        }
        manager = null;
        started = false;
        registered = false;
        permanentFailure = false;
        status = "idle";
        expectedPackage = "";
        lastRegisterAttemptMillis = 0L;
        latest.set(AppQoeValues.EMPTY);
    }

    /**
     * Runs on a binder thread. permanentFailure is left alone, so the next latest() call retries
     * after the retry interval.
     */
    private void handleBinderDeath() {
        synchronized (this) {
            manager = null;
            registered = false;
            status = "binder_died";
        }
        Log.w(TAG, SERVICE_NAME + " binder died");
    }

    /**
     * Request: interface token, calling package, callback binder. Reply: exception header, then an
     * int that is non-zero when accepted. Both parcels are recycled on every path.
     */
    private boolean transactCallback(IBinder instance, int code, IBinder callbackBinder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MANAGER_DESCRIPTOR);
            data.writeString(callingPackage);
            data.writeStrongBinder(callbackBinder);
            // False means the remote has no handler for this code.
            if (!instance.transact(code, data, reply, 0)) {
                Log.w(TAG, "unsupported manager transaction=" + code);
                return false;
            }
            // Rethrows an exception sent by the remote side. During registration it lands in
            // tryRegister's catch.
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Layout: presence flag, uid, package, result, reason, confidence, channel, optional source. A
     * zero presence flag drops the report.
     */
    private void onAppQoeResult(Parcel data) {
        if (data.readInt() == 0) return;
        int uid = data.readInt();
        String packageName = clean(data.readString());
        boolean result = data.readInt() != 0;
        int reason = data.readInt();
        int confidence = data.readInt();
        int channel = data.readInt();
        // The report source is optional; without it the result counts as the total QoE.
        int source = data.dataAvail() >= Integer.BYTES ? data.readInt() : SOURCE_NONE;
        String expected;
        synchronized (this) {
            expected = expectedPackage;
        }
        // An empty expected package accepts reports for any package.
        if (!expected.isEmpty() && !expected.equals(packageName)) return;
        // Merges rather than replaces, so several reports between reads accumulate per source.
        latest.updateAndGet(current -> current.withResult(source, result));
        Log.d(TAG, "AppQoeResult uid=" + uid + " package=" + packageName
                + " result=" + result + " reason=" + reason
                + " confidence=" + confidence + " channel=" + channel
                + " source=" + source);
    }

    // ServiceManager is a hidden API, so it is reached through reflection.
    private static IBinder getService(String name) throws Exception {
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        Method method = serviceManager.getDeclaredMethod("getService", String.class);
        return (IBinder) method.invoke(null, name);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Callback handed to the service. onTransact runs on binder threads.
     */
    private final class AppQoeCallback extends Binder implements IInterface {
        AppQoeCallback() {
            attachInterface(this, CALLBACK_DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Answers the descriptor query so the remote side can identify the callback's
            // interface.
            if (code == INTERFACE_TRANSACTION) {
                if (reply != null) reply.writeString(CALLBACK_DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_ON_APP_QOE_RESULT) return false;
            // Throws SecurityException when the caller's interface token does not match.
            data.enforceInterface(CALLBACK_DESCRIPTOR);
            onAppQoeResult(data);
            if (reply != null) reply.writeNoException();
            return true;
        }
    }
}
