package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.BuildConfig;

/**
 * A simple data class to hold any data required when committing any Android component data.
 */
public class AppContext
{
    /**
     * The config ID currently being used by the app.
     */
    private int configId;

    /**
     * The app id associated with the app.
     */
    private String appId;

    /**
     * The current app version.
     */
    private String appVersion;

    /**
     * The user ID the app has associated with the current user.
     */
    private String userId;

    /**
     * The parent event type.
     */
    private ParentEventType parentEventType;

    /**
     * The third-party user ID.
     */
    private String thirdPartyUserId;

    /**
     * The advertising ID of the user.
     */
    private String adUserId;

    /**
     * Whether the user has limit ad tracking enabled.
     */
    private boolean limitAdTrackingEnabled;

    /**
     * The correlation ID.
     */
    private String correlationId;

    /**
     * The parent correlation ID.
     */
    private String parentCorrelationId;

    /**
     * The current visit ID.
     */
    private long visitId;

    /**
     * An {@link AppContext} builder to create instances of the class.
     */
    public static class Builder
    {
        /**
         * The app context being built.
         */
        private AppContext appContext;

        /**
         * Create a {@link AppContext} builder.
         *
         * @param configId the current config ID
         * @param appId the app ID
         * @param appVersion the current app version
         * @param userId the user ID
         * @param eventType the parent event type
         */
        public Builder(final int configId, final String appId, final String appVersion, final String userId, final ParentEventType eventType)
        {
            // The instance is created here, so every setter below writes straight into the object
            // that build() later returns.
            this.appContext = new AppContext(configId, appId, appVersion, userId, eventType);
        }

        /**
         * Set the third party user id.
         *
         * @param thirdPartyUserId the third party user id
         * @return the {@link Builder} being used
         */
        public Builder setThirdPartyUserId(final String thirdPartyUserId)
        {
            this.appContext.thirdPartyUserId = thirdPartyUserId;
            return this;
        }

        /**
         * Set the ad user id and whether limit ad tracking is enabled.
         *
         * @param adUserId the ad user id, if any
         * @param limitAdTrackingEnabled whether limit ad tracking is enabled or not
         * @return the {@link Builder} being used
         */
        public Builder setAdInfo(final String adUserId, final boolean limitAdTrackingEnabled)
        {
            this.appContext.adUserId = adUserId;
            this.appContext.limitAdTrackingEnabled = limitAdTrackingEnabled;
            return this;
        }

        /**
         * Set the correlation id.
         *
         * @param correlationId the correlation id
         * @return the {@link Builder} being used
         */
        public Builder setCorrelationId(final String correlationId)
        {
            this.appContext.correlationId = correlationId;
            return this;
        }

        /**
         * Set the parent correlation id.
         *
         * @param parentCorrelationId the parent correlation id
         * @return the {@link Builder} being used
         */
        public Builder setParentCorrelationId(final String parentCorrelationId)
        {
            this.appContext.parentCorrelationId = parentCorrelationId;
            return this;
        }

        /**
         * Set the visit id.
         *
         * @param visitId the visit id
         * @return the {@link Builder} being used
         */
        public Builder setVisitId(final long visitId)
        {
            this.appContext.visitId = visitId;
            return this;
        }

        /**
         * Build the {@link AppContext} instance.
         *
         * @return the built {@link AppContext}
         */
        public AppContext build()
        {
            // Returns the same instance on every call, so a setter called after build() changes an
            // AppContext that has already been handed out.
            return this.appContext;
        }
    }

    /**
     * Create a new {@link AppContext} object, specifying only what is required to be within the context.
     *
     * @param configId the current config ID
     * @param appId the app ID
     * @param appVersion the current app version
     * @param userId the user ID
     * @param parentEventType the parent event type
     */
    private AppContext(final int configId, final String appId, final String appVersion, final String userId, final ParentEventType parentEventType)
    {
        this.configId = configId;
        this.appId = appId;
        this.appVersion = appVersion;
        this.userId = userId;
        this.parentEventType = parentEventType;

        // Optional fields start as empty strings rather than null, so their getters return ""
        // unless a setter was given null.
        this.thirdPartyUserId = "";
        this.adUserId = "";
        this.limitAdTrackingEnabled = false;
        this.correlationId = "";
        this.parentCorrelationId = "";
        // -1 marks that no visit id was set.
        this.visitId = -1;
    }

    public int getConfigId()
    {
        return configId;
    }

    public String getAppId()
    {
        return appId;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public int getSdkVersion()
    {
        // The library's version code, not stored in a field, so it takes no part in equals,
        // hashCode or toString.
        return BuildConfig.VERSION_CODE;
    }

    public String getUserId()
    {
        return userId;
    }

    public ParentEventType getParentEventType()
    {
        return parentEventType;
    }

    public String getThirdPartyUserId()
    {
        return thirdPartyUserId;
    }

    public String getAdUserId()
    {
        return adUserId;
    }

    public boolean isLimitAdTrackingEnabled()
    {
        return limitAdTrackingEnabled;
    }

    public String getAdUserIdIfLimitAdTrackingDisabled()
    {
        // Returns "" whenever limit ad tracking is on, whatever ad id is stored. Otherwise it
        // returns the stored ad id, which is also "" if setAdInfo was never called.
        return isLimitAdTrackingEnabled() ? "" : getAdUserId();
    }

    public String getCorrelationId()
    {
        return correlationId;
    }

    public String getParentCorrelationId()
    {
        return parentCorrelationId;
    }

    public long getVisitId()
    {
        return visitId;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares every field except the constant SDK version. Any new field must be added here
        // and in hashCode, or equal objects could hash differently.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppContext that = (AppContext) o;

        return configId == that.configId
                && limitAdTrackingEnabled == that.limitAdTrackingEnabled
                && visitId == that.visitId
                && (appId != null ? appId.equals(that.appId) : that.appId == null)
                && (appVersion != null ? appVersion.equals(that.appVersion) : that.appVersion == null)
                && (userId != null ? userId.equals(that.userId) : that.userId == null)
                && parentEventType == that.parentEventType
                && (thirdPartyUserId != null ? thirdPartyUserId.equals(that.thirdPartyUserId) : that.thirdPartyUserId == null)
                && (adUserId != null ? adUserId.equals(that.adUserId) : that.adUserId == null)
                && (correlationId != null ? correlationId.equals(that.correlationId) : that.correlationId == null)
                && (parentCorrelationId != null ? parentCorrelationId.equals(that.parentCorrelationId) : that.parentCorrelationId == null);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, combined with the usual multiplier of 31, so equal
        // contexts always produce equal hashes.
        int result = configId;
        result = 31 * result + (appId != null ? appId.hashCode() : 0);
        result = 31 * result + (appVersion != null ? appVersion.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (parentEventType != null ? parentEventType.hashCode() : 0);
        result = 31 * result + (thirdPartyUserId != null ? thirdPartyUserId.hashCode() : 0);
        result = 31 * result + (adUserId != null ? adUserId.hashCode() : 0);
        result = 31 * result + (limitAdTrackingEnabled ? 1 : 0);
        result = 31 * result + (correlationId != null ? correlationId.hashCode() : 0);
        result = 31 * result + (parentCorrelationId != null ? parentCorrelationId.hashCode() : 0);
        // Folds the 64-bit visitId into an int. For the default -1, the high half 0xFFFFFFFF is
        // XORed with the low half 0xFFFFFFFF, which gives 0.
        result = 31 * result + (int) (visitId ^ (visitId >>> 32));
        return result;
    }

    @Override
    public String toString()
    {
        // Lists every stored field, including the user and ad ids. Keep it in step with new
        // fields.
        return "AppContext{" +
                "configId=" + configId +
                ", appId='" + appId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", userId='" + userId + '\'' +
                ", parentEventType=" + parentEventType +
                ", thirdPartyUserId='" + thirdPartyUserId + '\'' +
                ", adUserId='" + adUserId + '\'' +
                ", limitAdTrackingEnabled=" + limitAdTrackingEnabled +
                ", correlationId='" + correlationId + '\'' +
                ", parentCorrelationId='" + parentCorrelationId + '\'' +
                ", visitId=" + visitId +
                '}';
    }
}
