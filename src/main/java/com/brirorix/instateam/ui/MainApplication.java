/*
 * Serves as the Android Application class: it installs MultiDex and sets up the Facebook SDK, the
 * request manager, three image loaders with separate disk caches and a default font through
 * ViewPump, and it tracks the current locale. It also holds process-wide state that screens share:
 * static flags and a static notifications object, plus instance fields with getters and setters
 * for teams, people, schedules, payments and similar models. Signup items are mirrored to
 * PreferenceStore as Gson JSON and reloaded lazily. App properties live in a static map backed by
 * indexed PreferenceStore slots, which saveAppProperties writes and getAppProperty reads.
 */
package com.brirorix.instateam.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.AppProperty;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.model.CarPoolListResponse;
import com.brirorix.instateam.model.EventName;
import com.brirorix.instateam.model.Group;
import com.brirorix.instateam.model.LiveMessage;
import com.brirorix.instateam.model.MemberMediaPreview;
import com.brirorix.instateam.model.MemberPayment;
import com.brirorix.instateam.model.Notifications;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.model.SponsoredOffersResponse;
import com.brirorix.instateam.model.SurveyQuestion;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDocPreview;
import com.brirorix.instateam.model.TeamDocument;
import com.brirorix.instateam.model.TeamToSendMsg;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.util.AvatarHelper;
import com.brirorix.instateam.util.CustomImageLoader;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.TargetItem;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainApplication extends MultiDexApplication{


    public static boolean flagP;
    public static boolean flagQ;
    public static boolean flagR;
    public static boolean flagS;
    public static boolean flagT;
    public static boolean flagU;
    /**
     * Public fields with no accessors, read and written directly by whoever holds the Application
     * instance; each starts as null.
     */
    public ArrayList<AttachmentInfo> attachments;
    public ArrayList<MemberMediaPreview> memberMediaPreviews;
    public ArrayList<MemberMediaPreview> pendingMediaPreviews;
    public ArrayList<TeamDocPreview> teamDocPreviews;
    public TeamDocument teamDocument;
    public SurveyQuestion surveyQuestion;
    public Person person;
    public SignupItem signupItem;
    public TeamTrackItem trackItem;
    public ArrayList<TeamTrackItem> trackItems;

    public void setTeamsToSendAlt(ArrayList<TeamToSendMsg> teamsToSendAlt) {
        this.teamsToSendAlt = teamsToSendAlt;
    }

    public ArrayList<TeamToSendMsg> getTeamsToSendAlt() {
        return teamsToSendAlt;
    }

    /**
     * Kept apart from teamsToSend; each list has its own setter and getter, and changing one never
     * affects the other.
     */
    private ArrayList<TeamToSendMsg> teamsToSendAlt;
    private int itemCount;

    /**
     * The setter and getter names differ (setSelectedSchedule and getSchedule), but both use the
     * same schedule field.
     */
    public void setSelectedSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    private Schedule schedule;

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    private int joinedTeamCount;

    public void setJoinedTeamCount(int joinedTeamCount) {
        this.joinedTeamCount = joinedTeamCount;
    }

    /**
     * Static map from property name to value; null until getAppProperty or saveAppProperties first
     * creates it, and replaced by a new map on every saveAppProperties call.
     */
    private static HashMap<String, String> propertyCache;


    /**
     * Locale string such as "en_US", set in onCreate and refreshed by onConfigurationChanged;
     * static so it can be read without the Application instance.
     */
    public static String locale;
    public static boolean flagW;
    /** Process-wide state flags that screens set for one another. */
    public static boolean appInBackground;
    public static boolean skipForegroundHandling;
    public static boolean resetToEventsTab;
    public static boolean pendingRequestAlertShown;
    public static boolean messageAlertPlayed;
    public static boolean socialBadgePending;
    public static boolean deepLinkPending;
    public static boolean isFromNotification;
    public static boolean pendingPushNotification;
    /**
     * Static, so the value outlives any single screen and is shared by every caller of the setter
     * and getter.
     */
    private static Notifications notifications;

    public static void setNotifications(Notifications notifications) {
        if(notifications != null && notifications.hasJoinRequests){}
        MainApplication.notifications = notifications;
    }

    public static Notifications getNotifications() {
        return notifications;
    }

    private ArrayList<Team> joinedTeams;

    public ArrayList<Team> getJoinedTeams() {
        return joinedTeams;
    }

    public void setJoinedTeams(ArrayList<Team> joinedTeams) {
        this.joinedTeams = joinedTeams;
    }

    public void setTeamsToSend(ArrayList<TeamToSendMsg> teamsToSend) {
        this.teamsToSend = teamsToSend;
    }

    public ArrayList<TeamToSendMsg> getTeamsToSend() {
        return teamsToSend;
    }

    private ArrayList<TeamToSendMsg> teamsToSend;

    /**
     * Application context assigned in onCreate; it is still null if read before onCreate runs.
     */
    public static Context appContext;
    private ArrayList<Team> teams;

    public void setTeams(ArrayList<Team> teams) {
        this.teams = teams;
    }

    public ArrayList<Team> getTeams() {
        return teams;
    }

    private ArrayList<SignupItem> signupItems;

    /**
     * Appends one item to the persisted signup list. It loads the list from stored JSON if it
     * isn't in memory yet, creates an empty list if nothing was stored, then adds the item and
     * rewrites the whole list as JSON. For example, with two stored items the first call reads
     * both, appends the third and saves all three. A null item is ignored and nothing is written.
     */
    public void addSignupItem(SignupItem item) {
        if(item == null){return;}
        if(signupItems == null){
            String json = PreferenceStore.getSignupItemList();
            if(!TextUtils.isEmpty(json)){
                signupItems = new Gson().fromJson(json, new TypeToken<ArrayList<SignupItem>>(){}.getType());
            }
        }
        if(signupItems == null){
            signupItems = new ArrayList<>();
        }
        signupItems.add(item);
        PreferenceStore.setSignupItemList(new Gson().toJson(signupItems, new TypeToken<ArrayList<SignupItem>>(){}.getType()));
    }

    private PersonWrapper personWrapper;

    public void setPersonWrapper(PersonWrapper personWrapper) {
        this.personWrapper = personWrapper;
    }

    public PersonWrapper getPersonWrapper() {
        return personWrapper;
    }

    /**
     * Replaces the in-memory list and keeps the stored copy in step. Passing null stores null, so
     * a later getSignupItems finds no JSON and returns null.
     */
    public void setSignupItems(ArrayList<SignupItem> signupItems) {
        this.signupItems = signupItems;
        if (MainApplication.this.signupItems!=null){
            PreferenceStore.setSignupItemList(new Gson().toJson(MainApplication.this.signupItems, new TypeToken<ArrayList<SignupItem>>(){}.getType()));
        }else{
            PreferenceStore.setSignupItemList(null);
        }
    }

    /**
     * Loads the list from stored JSON on first use. It returns null when nothing is stored or the
     * stored string is empty, so callers must check for null.
     */
    public ArrayList<SignupItem> getSignupItems() {
        if(signupItems == null){
            String json = PreferenceStore.getSignupItemList();
            if(!TextUtils.isEmpty(json)){
                signupItems = new Gson().fromJson(json, new TypeToken<ArrayList<SignupItem>>(){}.getType());
            }
        }
        return signupItems;
    }

    public static InterstitialAd interstitialAd;

    private MemberPayment memberPayment;

    public void setMemberPayment(MemberPayment memberPayment) {
        this.memberPayment = memberPayment;
    }

    public MemberPayment getMemberPayment() {
        return memberPayment;
    }

    public void setCurrentPerson(Person currentPerson) {
        this.currentPerson = currentPerson;
    }

    public Person getCurrentPerson() {
        return currentPerson;
    }

    private Person currentPerson;

    public void setLiveMessage(LiveMessage liveMessage) {
        this.liveMessage = liveMessage;
    }

    public LiveMessage getLiveMessage() {
        return liveMessage;
    }

    private LiveMessage liveMessage;

    public void setPeople(ArrayList<Person> people) {
        this.people = people;
    }

    public ArrayList<Person> getPeople() {
        return people;
    }

    private ArrayList<Person> people;

    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    private ArrayList<Group> groups;

    public void setEventNames(ArrayList<EventName> eventNames) {
        this.eventNames = eventNames;
    }

    public ArrayList<EventName> getEventNames() {
        return eventNames;
    }

    private ArrayList<EventName> eventNames;

    public Person getOwnerPerson() {
        return ownerPerson;
    }

    public void setOwnerPerson(Person ownerPerson) {
        this.ownerPerson = ownerPerson;
    }

    private Person ownerPerson;

    public Person getPrimaryPerson() {
        return primaryPerson;
    }

    public void setPrimaryPerson(Person primaryPerson) {
        this.primaryPerson = primaryPerson;
    }

    private Person primaryPerson;

    public void setLinkedPerson(Person linkedPerson) {
        this.linkedPerson = linkedPerson;
    }

    private Person linkedPerson;

    private List<Person> memberList;

    public void setMemberList(List<Person> memberList) {
        this.memberList = memberList;
    }

    public List<Person> getMemberList() {
        return memberList;
    }

    public Person getLinkedPerson() {
        return linkedPerson;
    }

    /**
     * Returns the value for a property name, loading the cache from PreferenceStore slots 0 to
     * count-1 whenever the cache is null or empty. If two slots hold the same name, the later slot
     * wins. When the stored count is 0 the cache stays empty, so every call rereads the count and
     * returns null. A name that is missing from a loaded cache also gives null.
     */
    public static String getAppProperty(String propertyName) {
        Logger.logMessage("instaTeam", "getAppPropertyForKey(): key = " + propertyName);
        if (propertyCache == null || propertyCache.isEmpty()) {
            if (propertyCache == null)
                propertyCache = new HashMap<>();
            int count = PreferenceStore.getAppPropertyCount();
            Logger.logMessage("instaTeam", "getAppPropertyForKey(): count = " + count);
            // Indices 0 to count-1 match the slots written by saveAppProperties.
            for (int i = 0; i < count; i++) {
                String key = PreferenceStore.getAppPropertyName(i);
                String value = PreferenceStore.getAppPropertyValue(i);
                propertyCache.put(key, value);
                Logger.logMessage("instaTeam", "getAppPropertyForKey(): key = " + key + ", value = " + value);
            }
        }

        if (propertyCache != null && !propertyCache.isEmpty()) {
            Logger.logMessage("instaTeam", "getAppPropertyForKey(): value = " + propertyCache.get(propertyName));
            return propertyCache.get(propertyName);
        }

        return null;
    }

    @Override
    public void attachBaseContext(Context base) {
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    /**
     * Initialises three separate Universal Image Loader singletons. Each gets its own disk cache
     * directory, a weak memory cache, three worker threads at priority 7 and only one cached size
     * per image in memory. UnlimitedDiskCache puts no size limit on any of the three directories.
     */
    private void initImageLoaders(Context context) {
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, "Android" + File.separator + "data" + File.separator + "com.brirorix.instateam" + File.separator + "cacheOne");
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(7);
        config.memoryCache(new WeakMemoryCache());
        config.diskCache(new UnlimitedDiskCache(cacheDir));
        config.threadPoolSize(3);

        config.denyCacheImageMultipleSizesInMemory();
        ImageLoaderConfiguration configuration = config.build();
        // The default ImageLoader instance uses the cacheOne directory under the app's data path.
        ImageLoader.getInstance().init(configuration);

        File cacheDirSmall = StorageUtils.getOwnCacheDirectory(context, "instaTeam" + File.separator + "instaTeam Images");


        ImageLoaderConfiguration.Builder configSmall = new ImageLoaderConfiguration.Builder(context);
        configSmall.threadPriority(7);
        configSmall.memoryCache(new WeakMemoryCache());
        configSmall.diskCache(new UnlimitedDiskCache(cacheDirSmall));
        configSmall.threadPoolSize(3);
        configSmall.denyCacheImageMultipleSizesInMemory();
        ImageLoaderConfiguration configurationSmall = configSmall.build();
        // AvatarHelper gets its own configuration, with a cache directory distinct from the other
        // two loaders.
        AvatarHelper.getInstance().init(configurationSmall);

        File cacheDirGalleryImages = StorageUtils.getOwnCacheDirectory(context, "Android" + File.separator + "data" + File.separator + "com.brirorix.instateam" + File.separator + "cacheGalleryImage");
        ImageLoaderConfiguration.Builder configGallery = new ImageLoaderConfiguration.Builder(context);
        configGallery.threadPriority(7);
        configGallery.memoryCache(new WeakMemoryCache());
        configGallery.diskCache(new UnlimitedDiskCache(cacheDirGalleryImages));
        configGallery.threadPoolSize(3);

        configGallery.denyCacheImageMultipleSizesInMemory();
        ImageLoaderConfiguration configurationGallery = configGallery.build();
        // Gallery images go to a third directory, cacheGalleryImage, through CustomImageLoader.
        CustomImageLoader.getSharedInstance().init(configurationGallery);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // From API 24 (N) a configuration carries a locale list, and its first entry is taken as
        // the current locale; older versions read the default locale instead.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            locale = newConfig.getLocales().get(0).toString();
        }else{
            locale = newConfig.locale.getDefault().toString();
        }
    }

    /**
     * appContext is assigned before RequestManager and the image loaders receive it. ViewPump has to be
     * initialised before any activity inflates views, otherwise the default font is not applied.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The Facebook SDK is initialised first, with the application context.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Lets AppCompat inflate vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        appContext = getApplicationContext();
        Logger.tag = "5.6.2";

        // The initial locale comes from the JVM default; onConfigurationChanged replaces it later.
        locale = Locale.getDefault().toString();
        RequestManager.getInstance().getRestAdapter(appContext);

        initImageLoaders(appContext);

        // The Calligraphy interceptor applies NotoSans-Regular from assets as the default font and
        // reads per-view overrides from the fontPath attribute.
        ViewPump.Builder b = ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/NotoSans-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()));
        ViewPump.init(b.build());

    }

    /**
     * Replaces the stored app properties with the given list and rebuilds the static cache from
     * it. A null or empty list sets the stored count to 0, removes the name and value slots up to
     * the old count and turns the Fabric logger flag off.
     */
    public void saveAppProperties(ArrayList<AppProperty> properties) {
        Logger.logMessage("instaTeam", "saveAppProperties()");
        propertyCache = new HashMap<>();

        if (properties == null || properties.isEmpty()) {
            Logger.logMessage("instaTeam", "saveAppProperties(): Reset cached Value");
            int size = PreferenceStore.getAppPropertyCount();
            PreferenceStore.setAppPropertyCount(0);
            PreferenceStore.setFabricLoggerEnabled(false);
            for (int i = 0; i < size; i++) {
                PreferenceStore.removeAppPropertyName(i);
                PreferenceStore.removeAppPropertyValue(i);
            }
        } else {
            // For a non-empty list, slot i holds the name and value of element i, and the count is
            // the list size. For example, three properties fill slots 0, 1 and 2 and set the count
            // to 3. Slots beyond the new count, left from an earlier and longer save, stay in
            // place but are never read, because getAppProperty stops at the count.
            int size = properties.size();
            PreferenceStore.setAppPropertyCount(size);
            Logger.logMessage("instaTeam", "saveAppProperties(): props count = " + size);

            for (int i = 0; i < size; i++) {
                propertyCache.put(properties.get(i).name, properties.get(i).value);
                PreferenceStore.setAppPropertyName(i, properties.get(i).name);
                PreferenceStore.setAppPropertyValue(i, properties.get(i).value);
                Logger.logMessage("instaTeam", "saveAppProperties(): Name = " + properties.get(i).name);
                Logger.logMessage("instaTeam", "saveAppProperties(): Value = " + properties.get(i).value);

                // Only the property named FABRIC_LOGGER_ENABLE_ANDROID, matched without regard to
                // case, sets the logger flag. A value of "true" in any case enables it, and any
                // other value, including null, disables it. If the list lacks this property, the
                // flag keeps its previously stored value.
                if (properties.get(i).name.equalsIgnoreCase("FABRIC_LOGGER_ENABLE_ANDROID")) {
                    if (properties.get(i).value != null && properties.get(i).value.equalsIgnoreCase("true")) {
                        PreferenceStore.setFabricLoggerEnabled(true);
                    } else {
                        PreferenceStore.setFabricLoggerEnabled(false);
                    }
                }
            }
        }
    }

    private ArrayList<Person> otherPeople;

    public ArrayList<Person> getOtherPeople() {
        return otherPeople;
    }

    public void setOtherPeople(ArrayList<Person> otherPeople) {
        this.otherPeople = otherPeople;
    }

    public SponsoredOffersResponse sponsoredOffers;
    public CarPoolListResponse carPoolList;

    /**
     * Plain ints that default to 0 until a caller assigns them.
     */
    public int pageNumber;
    public int selectedIndex;
    public ArrayList<PersonRecord> notificationItems;
    public ArrayList<TargetItem> offerItems;
    public ArrayList<TargetItem> offerItemsAlt;

}
