/*
 * Stand-in for Google Play services' periodic task (see GcmNetworkManager).
 */
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {

    private final long periodSecs;

    PeriodicTask(Builder builder) {
        super(builder.service.getName(), builder.tag);
        this.periodSecs = builder.periodSecs;
    }

    public long getPeriod() {
        return periodSecs;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long periodSecs;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long periodSecs) {
            this.periodSecs = periodSecs;
            return this;
        }

        /**
         * An unset period is accepted here, unlike Google Play services, whose build throws
         * IllegalArgumentException when setPeriod was never called.
         */
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
