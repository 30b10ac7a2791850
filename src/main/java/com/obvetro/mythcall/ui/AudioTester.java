/*
 * Runs an audio loopback test through the SIP service and shows live receive and transmit levels
 * on two progress bars. onCreate starts the service and registers a broadcast receiver. When that
 * receiver reports that the service started or registered, the activity binds to the service and
 * starts a single LevelMonitorThread. The service connection starts the loopback test and sets
 * statusResId. The monitor thread polls the service every 100 ms, restarts the test on a zero
 * reading and posts level updates to the UI thread, sharing sipService and statusResId with the
 * connection callbacks. onDestroy stops the test, unbinds, stops the thread and unregisters the
 * receiver.
 */
package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.csipsimple.service.SipService;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.receiver.ReceiverForSipService;
import com.obvetro.mythcall.utils.AppLogger;

public class AudioTester extends Activity {
    private static final String TAG = "AudioTester";

    private TextView statusText;
    private ProgressBar txBar, rxBar;

    /**
     * String resource shown by updateStatus; it is written from the service connection callback
     * and from the monitor thread.
     */
    int statusResId = R.string.test_audio_prepare;
    private LevelMonitorThread levelMonitor;

    private ReceiverForSipService sipStateReceiver;

    private ISipService sipService;
    /**
     * Records that bindService was called, so onDestroy only unbinds when a bind actually
     * happened.
     */
    private boolean sipBound = false;
    private ServiceConnection sipConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            sipService = ISipService.Stub.asInterface(service);
            if (sipService != null) {
                try {
                    // A return of 0 shows the ongoing-test text; any other value shows the
                    // network-failure text.
                    if (sipService.startLoopbackTest() == 0) {
                        statusResId = R.string.test_audio_ongoing;
                    } else {
                        statusResId = R.string.test_audio_network_failure;
                    }
                    updateStatus();
                }catch (RemoteException e) {
                    AppLogger.error("slizp", "AudioTester--Error in test " + e.getMessage());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Tries to stop the test, then drops the reference; the monitor loop keeps sleeping
            // and polling until a new connection sets sipService again.
            if (sipService != null) {
                try {
                    sipService.stopLoopbackTest();
                }catch (RemoteException e) {
                    AppLogger.error("slizp", "AudioTester--Error in test " + e.getMessage());
                }
            }
            sipService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_test_view);

        statusText = (TextView) findViewById(R.id.audio_test_text);
        rxBar = (ProgressBar) findViewById(R.id.rx_bar);
        txBar = (ProgressBar) findViewById(R.id.tx_bar);

        statusResId = R.string.test_audio_prepare;
        updateStatus();
        sipStateReceiver = new ReceiverForSipService();
        startService(new Intent(this, SipService.class));

        // Register for SIP state
        IntentFilter sipStateIntentFilter = new IntentFilter();
        sipStateIntentFilter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_SERVICE_START_SUCCESS");
        sipStateIntentFilter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_REGISTERED");
        // The receiver is registered on the application context, so onDestroy must unregister it
        // from that same context.
        getApplicationContext().registerReceiver(sipStateReceiver, sipStateIntentFilter);
        sipStateReceiver.setListener(new ReceiverForSipService.SipServiceListener() {
            @Override
            public void onServiceStartSuccess() {
                // Both the start-success and registered callbacks bind, so bindService can run
                // more than once; the null check keeps a single monitor thread.
                bindService(new Intent(AudioTester.this, SipService.class), sipConnection, Context.BIND_AUTO_CREATE);
                sipBound = true;
                if (levelMonitor == null) {
                    levelMonitor = new LevelMonitorThread();
                    levelMonitor.start();
                }
            }

            @Override
            public void onServiceStartFailed() {
            }

            @Override
            public void onRegistered() {
                // Same steps as onServiceStartSuccess, for the case where the registered broadcast
                // arrives.
                bindService(new Intent(AudioTester.this, SipService.class), sipConnection, Context.BIND_AUTO_CREATE);
                sipBound = true;
                if (levelMonitor == null) {
                    levelMonitor = new LevelMonitorThread();
                    levelMonitor.start();
                }
            }

            @Override public void onUnregistered() { }
            @Override public void onRegisterFailed() { }
            @Override public void onRestartSipStackSuccess() { }
            @Override public void onRestartSipStackFailed() { }
            @Override public void onUnregisterFailed() { }
            @Override public void onBoundFailed() { }
            @Override public void onBoundSuccess() { }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The test is stopped before unbinding, while the binder reference is still usable.
        if (sipService != null) {
            try {
                sipService.stopLoopbackTest();
            }catch (RemoteException e) {
                AppLogger.error("slizp", "AudioTester--Error in test " + e.getMessage());
            }
        }
        if(sipBound && sipConnection != null){
            this.unbindService(sipConnection);
            sipBound = false;
        }
        if (levelMonitor != null) {
            // stopMonitor only sets a flag, so the thread may run one more poll after this; the
            // field is cleared so a later bind would create a new thread.
            levelMonitor.stopMonitor();
            levelMonitor = null;
        }
        getApplicationContext().unregisterReceiver(sipStateReceiver);
    }

    private void updateStatus() {
        // Posted to the UI thread because callers include the binder callback and the monitor
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (statusText != null) {
                    statusText.setText(statusResId);
                }
            }
        });
    }

    private class LevelMonitorThread extends Thread {
        /**
         * Read and written only inside synchronized blocks on the thread object, so the stop
         * request is seen by the polling loop.
         */
        private boolean stopped = false;

        public synchronized void stopMonitor() {
            stopped = true;
        }

        public void run() {
            super.run();
            while (true) {
                // Until the service is connected the loop does nothing but sleep and check the
                // stop flag.
                if (sipService != null) {
                    try {
                        // The level comes packed in one long: bits 8 to 15 are passed as the
                        // receive level and bits 0 to 7 as the transmit level.
                        long value = sipService.confGetRxTxLevel(0);
                        AppLogger.error("slizp", "AudioTester--value:" + value);
                        // A reading of exactly 0 restarts the loopback test and refreshes the
                        // status text from the new result.
                        if (value == 0) {
                            if (sipService != null) {
                                try {
                                    if (sipService.startLoopbackTest() == 0) {
                                        statusResId = R.string.test_audio_ongoing;
                                    } else {
                                        statusResId = R.string.test_audio_network_failure;
                                    }
                                    updateStatus();
                                }catch (RemoteException e) {
                                    AppLogger.error("slizp", "AudioTester--Error in test " + e.getMessage());
                                }
                            }
                        }
                        // Example: value 0x1234 gives receive level 0x12 (18) and transmit level
                        // 0x34 (52) on the progress bars.
                        runOnUiThread(new LevelUpdater((int) ((value >> 8) & 0x00ff), (int) (value & 0x00ff)));
                    } catch (RemoteException e) {
                        AppLogger.error("slizp", "AudioTester--Problem with remote service " + e.getMessage());
                        // A remote failure ends the thread for good; levelMonitor stays non-null,
                        // so the listener callbacks do not start another one.
                        break;
                    }
                }
                try {
                    // Polls about ten times a second; an interrupt is only logged and the loop
                    // continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    AppLogger.error("slizp", "AudioTester--Interupted monitor thread " + e.getMessage());
                }
                // The stop flag is checked after each sleep, so a stop request takes effect within
                // roughly one poll period.
                synchronized (this) {
                    if (stopped) {
                        break;
                    }
                }
            }
        }

        private class LevelUpdater implements Runnable {
            private final int txLevel, rxLevel;

            /**
             * The first argument is the receive level and the second the transmit level, matching
             * the shift order at the call site.
             */
            LevelUpdater(int rx, int tx) {
                txLevel = tx;
                rxLevel = rx;
            }

            public void run() {
                rxBar.setProgress(rxLevel);
                txBar.setProgress(txLevel);
            }
        }

    }


}
