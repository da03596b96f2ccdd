/*
 * Holds one shared set of tunable values: timeouts, tolerances, store and help links, and the
 * help-center close button layout. The values start from built-in defaults and can be overwritten
 * through setters. getInstance creates the object on first use, and its constructor runs
 * initRemoteConfig. That method fills each field from constants in this class, from string
 * resources read through TataApp.getApplication(), or from Config. Each public static *_remote
 * string holds a name paired with one setting.
 */
package com.dalrenor;

import com.dalrenor.tata.R;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RemoteConfig {

    /**
     * Public and mutable, so outside code can replace it or set it to null; the next getInstance
     * then builds a fresh object with default values.
     */
    public static RemoteConfig instance;

    /**
     * The first call must come after the Application is available, because initRemoteConfig reads
     * string resources from it.
     */
    public static RemoteConfig getInstance() {
        if (instance == null)
            instance = new RemoteConfig();
        return instance;
    }

    public long getBtDisconnectionTimeout() {
        return btDisconnectionTimeout;
    }

    public void setBtDisconnectionTimeout(long btDisconnectionTimeout) {
        this.btDisconnectionTimeout = btDisconnectionTimeout;
    }

    public String getTermsConditionLink() {
        return termsConditionLink;
    }

    public void setTermsConditionLink(String termsConditionLink) {
        this.termsConditionLink = termsConditionLink;
    }

    public String getPrivacyPolicyLink() {
        return privacyPolicyLink;
    }

    public void setPrivacyPolicyLink(String privacyPolicyLink) {
        this.privacyPolicyLink = privacyPolicyLink;
    }

    public String getBuyTataLink() {
        return buyTataLink;
    }

    public void setBuyTataLink(String buyTataLink) {
        this.buyTataLink = buyTataLink;
    }

    /**
     * Public fields, so writes can bypass the setters. For helpcenter_close_button that also skips
     * the JSON parsing and logging done in its setter.
     */
    public String buyTataLink;

    public String privacyPolicyLink;

    public String termsConditionLink;

    public int vodafone_timestamp_tolerance;

    public int donePermissionTimeout;

    public String vodafoneQsgLink;

    public int offlineNotificationTimeWindow;

    public int androidUpdateDetailView;

    public double offlineFgTimeTolerance;

    public String conformityDeclaration;

    public String tbaby_trackimo_app_link;

    public String tbaby_mamori_app_link;

    public String helpcenter_url;

    public JSONObject helpcenter_close_button;

    /**
     * Its default comes from Config, not from a resource.
     */
    public long btDisconnectionTimeout;

    public int getAndroidUpdateDetailView() {
        return androidUpdateDetailView;
    }

    public RemoteConfig() {
        initRemoteConfig();
    }

    /**
     * Calling it again after setters resets every field it assigns back to its default.
     */
    public void initRemoteConfig() {

        vodafone_timestamp_tolerance = 180;
        donePermissionTimeout = 2;
        offlineNotificationTimeWindow = 300;
        offlineFgTimeTolerance = 1.5;
        vodafoneQsgLink = TataApp.getApplication().getString(R.string.vodafone_qsg_link);
        androidUpdateDetailView = 20;
        conformityDeclaration = DEF_CONFORMITY_DECL;
        buyTataLink = DEF_BUY_TATA_LINK;
        termsConditionLink = TataApp.getApplication().getString(R.string.termsurl);
        privacyPolicyLink = TataApp.getApplication().getString(R.string.privacyurl);
        // With Config's 3 * 60 and 20 this gives 180 + 20 = 200, in the unit Config uses (its
        // comment says seconds). Config's fields are non-final statics, so the sum reflects
        // whatever Config holds when this runs.
        btDisconnectionTimeout = Config.disconnectionTime + Config.disconnectionDelay;
        tbaby_trackimo_app_link = DEF_TRACKIMO_APP_LINK;
        tbaby_mamori_app_link = DEF_TRACKIMO_APP_LINK;
        helpcenter_url = TataApp.getApplication().getString(R.string.faq_url);
        // If parsing throws, the exception is printed and the field keeps its previous value,
        // which is null on the first run.
        try {
            helpcenter_close_button = new JSONObject(DEF_HELPCENTER_CLOSE_PARAM);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAndroidUpdateDetailView(int androidUpdateDetailView) {
        this.androidUpdateDetailView = androidUpdateDetailView;
    }

    /**
     * The default for both the trackimo and the mamori store links.
     */
    private final static String DEF_TRACKIMO_APP_LINK = "https://play.google.com/store/apps/details?id=com.trackimo.app2";

    private final static String DEF_CONFORMITY_DECL = "https://vendor.example/docs/declaration-of-conformity.pdf";

    private final static String DEF_BUY_TATA_LINK = "https://vendor.example/shop/";

    /**
     * Default close-button settings, with keys paddingTop, paddingEnd, height, width and isActive.
     */
    private final static String DEF_HELPCENTER_CLOSE_PARAM = "{\"paddingTop\":8,\"paddingEnd\":8,\"height\":48,\"width\":48,\"isActive\":true}";

    /**
     * Each of these holds the name paired with one setting. They are non-final, so the names can
     * be reassigned at run time.
     */
    public static String vodafone_timestamp_tolerance_remote =  "vodafoneTimestampTolerance";

    public static String donePermissionTimeout_remote =  "donePermissionTimeout";

    public static String btDisconnectionTimeout_remote =  "btDisconnectionTimeout";

    public static String vodafoneQsgLink_remote =  "vodafoneQsgLink";

    public static String offlineNotificationTimeWindow_remote =  "offlineNotificationTimeWindow";

    public static String offlineFgTimeTolerance_remote =  "offlineFgTimeTolerance";

    public static String androidUpdateDetailView_remote =  "androidUpdateDetailView";

    public static String comformity_declaration_remote =  "tataPadConformityLink";

    public static String buyTata_link_remote =  "buyTataLink";

    public static String tbaby_trackimo_app_link_remote =  "tbaby_trackimo_link_store";

    public static String tbaby_mamori_app_link_remote =  "tbaby_mamori_link_store";

    public static String helpcenter_url_remote =  "helpcenter_url";

    public static String helpcenter_close_button_params =  "faqCloseButton";

    public static String privacyPolicyLink_remote = "privacyPolicyLink";

    public static String termsConditionLink_remote = "termsConditionLink";

    public int getVodafone_timestamp_tolerance() {
        return vodafone_timestamp_tolerance;
    }

    public void setVodafone_timestamp_tolerance(int vodafone_timestamp_tolerance) {
        this.vodafone_timestamp_tolerance = vodafone_timestamp_tolerance;
    }

    public int getDonePermissionTimeout() {
        return donePermissionTimeout;
    }

    public void setDonePermissionTimeout(int donePermissionTimeout) {
        this.donePermissionTimeout = donePermissionTimeout;
    }

    public int getOfflineNotificationTimeWindow() {
        return offlineNotificationTimeWindow;
    }

    public void setOfflineNotificationTimeWindow(int offlineNotificationTimeWindow) {
        this.offlineNotificationTimeWindow = offlineNotificationTimeWindow;
    }

    public double getOfflineFgTimeTolerance() {
        return offlineFgTimeTolerance;
    }

    public void setOfflineFgTimeTolerance(double offlineFgTimeTolerance) {
        this.offlineFgTimeTolerance = offlineFgTimeTolerance;
    }

    public String getVodafone_qsg_link() {
        return vodafoneQsgLink;
    }

    public void setVodafone_qsg_link(String vodafoneQsgLink) {
        this.vodafoneQsgLink = vodafoneQsgLink;
    }

    public String getConformityDeclaration() {
        return conformityDeclaration;
    }

    public void setConformityDeclaration(String conformityDeclaration) {
        this.conformityDeclaration = conformityDeclaration;
    }

    public String getTbaby_trackimo_app_link() {
        return tbaby_trackimo_app_link;
    }

    public void setTbaby_trackimo_app_link(String tbaby_trackimo_app_link) {
        this.tbaby_trackimo_app_link = tbaby_trackimo_app_link;
    }

    public String getTbaby_mamori_app_link() {
        return tbaby_mamori_app_link;
    }

    public void setTbaby_mamori_app_link(String tbaby_mamori_app_link) {
        this.tbaby_mamori_app_link = tbaby_mamori_app_link;
    }

    public String getHelpcenter_url() {
        return helpcenter_url;
    }

    public void setHelpcenter_url(String helpcenter_url) {
        this.helpcenter_url = helpcenter_url;
    }

    public JSONObject getHelpcenter_close_button_params() {
        return helpcenter_close_button;
    }

    /**
     * Takes a JSON string, not an object. On a JSONException the previous object is kept, and that
     * object is what gets logged.
     */
    public void setHelpcenter_close_button_params(String helpcenter_close_button_params) {
        try {
            this.helpcenter_close_button = new JSONObject(helpcenter_close_button_params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Timber.i("close_parameters %s", this.helpcenter_close_button.toString() );
    }

    /**
     * Omits the privacy, terms and both store links, and the timeout value itself. The last entry
     * prints the static name btDisconnectionTimeout_remote.
     */
    @Override
    public String toString() {
        return "RemoteConfig{" +
                "vodafone_timestamp_tolerance=" + vodafone_timestamp_tolerance +
                ", donePermissionTimeout=" + donePermissionTimeout +
                ", offlineNotificationTimeWindow=" + offlineNotificationTimeWindow +
                ", offlineFgTimeTolerance=" + offlineFgTimeTolerance +
                ", vodafoneQsgLink=" + vodafoneQsgLink +
                ", conformityDeclaration=" + conformityDeclaration +
                ", buyTataLink=" + buyTataLink +
                ", androidUpdateView=" + androidUpdateDetailView +
                ", helpCenterUrl=" + helpcenter_url +
                ", helpCenterButton_params" + helpcenter_close_button +
                ", btDisconnectionTimeout_remote=" + btDisconnectionTimeout_remote +
                "'}";
    }
}
