package com.velnezo.service;

import com.velnezo.model.ScheduledPluginEntity;

/**
 * A report configuration service that tells a callback of its configurations.
 */
public interface CallBackReportService {

    /** The callback hears the current count at once, then each save. */
    void addCallBack(OperationCallback callback);

    interface OperationCallback {
        void onSave(ScheduledPluginEntity configuration);

        /**
         * Called during addCallBack itself, so the listener must be ready before registering.
         */
        void onCount(int count);
    }
}
