/*
 * Relays every CubeListener callback onto the thread of a given Handler and forwards it to a
 * wrapped listener that can be swapped at any time. Each method captures its arguments and posts a
 * Runnable. The Runnable checks the wrapped listener only when it runs, so events reach the
 * handler's thread in posting order. Events already queued go to whichever listener is set when
 * they execute, and are dropped if it is null by then.
 */
package com.belrovan.cube.bt;

import android.os.Handler;

import com.belrovan.cube.color.LAB;

public final class ListenerHelper implements CubeListener {
    /**
     * May be null; each relay checks it on the handler thread before forwarding.
     */
    private CubeListener _wrappedListener;
    /**
     * Used by every callback, so it must be non-null before any event arrives.
     */
    private Handler _handler;

    /**
     * Starts with no wrapped listener, so posted events are discarded until setWrappedListener is
     * called.
     */
    public ListenerHelper(Handler handler) {
        _handler = handler;
    }

    public ListenerHelper(Handler handler, CubeListener cubeListener) {
        _handler = handler;
        _wrappedListener = cubeListener;
    }

    public final CubeListener getWrappedListener() {
        return _wrappedListener;
    }

    /**
     * Affects events that are already queued but not yet run, not only events posted later.
     */
    public final void setWrappedListener(CubeListener listener) {
        _wrappedListener = listener;
    }

    @Override
    public void onDisconnect(final Throwable error) {
        // The caller returns as soon as the Runnable is queued; the wrapped onDisconnect runs
        // later on the handler's thread.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onDisconnect(error);
                }
            }
        });
    }

    @Override
    public void onFetchStoredColors(final LAB[] colorSamples) {
        // The same array reference is delivered, so changes made to it before the Runnable runs
        // are seen by the wrapped listener.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onFetchStoredColors(colorSamples);
                }
            }
        });
    }

    @Override
    public void onFetchLiveColor(final LAB sample) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onFetchLiveColor(sample);
                }
            }
        });
    }

    @Override
    public void onCalibratingWithProgress(final int progress, final int calibrationTime) {
        // Both values are captured at call time, so a burst of progress updates arrives in order,
        // each with its own numbers.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onCalibratingWithProgress(progress, calibrationTime);
                }
            }
        });
    }

    @Override
    public void onFinishCalibrating() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onFinishCalibrating();
                }
            }
        });
    }

    @Override
    public void onFetchTemperature(final float temp) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onFetchTemperature(temp);
                }
            }
        });
    }

    @Override
    public void onFetchCalibrationTemperature(final float temp) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onFetchCalibrationTemperature(temp);
                }
            }
        });
    }

    @Override
    public void onFetchBrightness(final float brightness) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onFetchBrightness(brightness);
                }
            }
        });
    }

    @Override
    public void onFetchIdleTimerValue(final int timeMins) {
        // The minutes value is passed on unchanged; no range check happens here.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onFetchIdleTimerValue(timeMins);
                }
            }
        });
    }

    @Override
    public void onSetIdleTimerValue(final int timeMins) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onSetIdleTimerValue(timeMins);
                }
            }
        });
    }

    @Override
    public void onFetchBatteryLevel(final int level) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onFetchBatteryLevel(level);
                }
            }
        });
    }

    @Override
    public void onFetchVersion(final int version) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onFetchVersion(version);
                }
            }
        });
    }

    @Override
    public void onEndScanRequest() {
        // As in the other relays, the null check happens when the Runnable runs, not when it is
        // posted.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_wrappedListener != null) {
                    _wrappedListener.onEndScanRequest();
                }
            }
        });
    }
}
