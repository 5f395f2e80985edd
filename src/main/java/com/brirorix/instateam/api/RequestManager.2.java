package com.brirorix.instateam.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.CreateVenueResponse;
import com.brirorix.instateam.model.CustomParamListResponse;
import com.brirorix.instateam.model.DeleteLiveMessage;
import com.brirorix.instateam.model.DeleteScheduleResponse;
import com.brirorix.instateam.model.FeedbackTypeListResponse;
import com.brirorix.instateam.model.InHouseCustomAdResponse;
import com.brirorix.instateam.model.SponsoredOffersResponse;
import com.brirorix.instateam.model.UserProfileResponse;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.AppFlavor;
import com.brirorix.instateam.util.UiUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Holds one lazily built Retrofit and a lazily created proxy per service interface. Each getter
 * builds its proxy once from that shared Retrofit and then returns the same instance. The reset
 * methods null a field so that the next matching getter creates a fresh proxy. The Retrofit itself
 * is never reset.
 */
public class RequestManager {

	private Retrofit retrofit;
	/**
	 * Default Content-Type. The interceptor restores it after a one-shot override is used.
	 */
	private String contentType = "application/json";
	/**
	 * One-shot flag. Whichever request next passes the interceptor consumes it, whatever service
	 * that request belongs to.
	 */
	private boolean contentTypeOverridden = false;

	private FeedbackService feedbackService;
	private ChatGroupAdminRemoveApi revokeAdminToMessagingGroupService;
	private JoinTeamRequestService carpoolApi;
	private ChatGroupService chatGroupService;
	private MatchTypeService favoriteRepository;
	private LiveService getScheduleDetailsService;
	private TeamItemService payApi;
	private MessagePostApi sendMessageService;

	/**
	 * Paths with a leading slash resolve from the host root of the base URL.
	 */
	public interface FeedbackService {
		@GET("/feedback/types")
		Call<FeedbackTypeListResponse> getFeedbackTypes();

		/**
		 * The map goes out as the request body, serialized by the first converter that accepts a
		 * HashMap.
		 */
		@POST("/feedback")
		Call<CommonResponse> sendFeedback(@Body HashMap<String, String> params);
	}

	public interface AccountCreateApi {
		@FormUrlEncoded
		@POST("/account/create")
		Call<UserProfileResponse> createAccount(@FieldMap Map<String, String> params);
	}

	public interface FavoriteService {
		@FormUrlEncoded
		@POST("/team/schedule/favs/add")
		Call<CommonResponse> addFavorite(@Field("scheduleId") String scheduleId);

		@FormUrlEncoded
		@POST("/team/schedule/favs/delete")
		Call<CommonResponse> removeFavorite(@Field("scheduleId") String scheduleId);

	}

	private FavoriteService favoriteService;

	public interface GroupExitApi {
		@FormUrlEncoded
		@POST("/message/group/exit")
		Call<CommonResponse> exitGroup(@Field("groupId") String groupId);
	}

	private GroupExitApi exitGroupApi;

	private LiveScheduleApi memberDetailService;

	private LogoutApi userLogoutService;

	public interface DeleteEventNameService {
		@FormUrlEncoded
		@POST("/team/schedule/name/delete")
		Call<CommonResponse> deleteScheduleName(@Field("scheduleNameId") String scheduleNameId);

	}

	private EventService forgotPasswordService;

	private AppConfigApi appPropertiesService;

	private AppUpdatesApi appUpdateCheckService;

	private PlayerDeleteApi removePlayerService;

	private LocationUpdateApi updateUserLocationService;

	/**
	 * The boolean action is form-encoded as the text "true" or "false".
	 */
	public interface JoinAcceptApi {
		@FormUrlEncoded
		@POST("/team/join/accept")
		Call<CommonResponse> acceptJoinRequest(@Field("action")boolean action, @Field("requestId") String requestId);
	}
	private JoinAcceptApi joinAcceptService;

	private MessageFlagApi teamMsgFlagListService;

	public interface DeleteScheduleService {
		@FormUrlEncoded
		@POST("/team/schedule/delete")
		Call<DeleteScheduleResponse> deleteSchedule(@FieldMap Map<String, String> queryParams);
	}

	private DeleteScheduleService customApi;

	private PlayerAddApi playerAddApi;

	private InboxApi inboxItemListService;


	/**
	 * This path has no leading slash, so it resolves against the base URL's path. The base URL has
	 * no path, so the request still goes to /team/schedule/conv/delete.
	 */
	public interface ConversationDeleteApi {
		@POST("team/schedule/conv/delete")
		Call<CommonResponse> deleteConversation(@Body DeleteLiveMessage data);
	}

	private MessageRepliesApi teamMsgDetailListService;

	private OpponentDefaultsApi opponentTeamNameService;

	private SignupMemberService pendingJoinService;

	private AddPlayersApi scheduleCreateService;

	private InviteCoachService coachApi;

	private AddTaskApi addTaskApi2;

	private AlbumsListApi albumsListService;

	private AlbumsPhotosListApi photosListService;

	public interface SponsorFeedApi {
		@GET("/spns/feed")
		Call<SponsoredOffersResponse> getSponsoredOffers(@Query("lat") String lat, @Query("lon") String lon);
	}

	public interface CustomParameterService {
		@GET("/team/member/custom/params/list")
		Call<CustomParamListResponse> getCustomParams(@Query("teamId") String teamId,
				@Query("memberType") String memberType);

		@FormUrlEncoded
		@POST("/team/member/custom/params/save")
		Call<CommonResponse> saveCustomParams(@FieldMap Map<String, String> params);
	}

	public interface AddTeamMembersApi {
		@FormUrlEncoded
		@POST("/team/members/add/team")
		Call<CommonResponse> addMembersToTeam(@FieldMap Map<String, String> params);
	}

	/**
	 * forceDelete is sent as "true" or "false" like any form field.
	 */
	public interface DeleteTeamApi {
		@FormUrlEncoded
		@POST("/team/delete")
		Call<CommonResponse> deleteTeam(@Field("teamId") String teamId, @Field("forceDelete") boolean forceDelete);
	}

	public interface CreateVenueService {
		@FormUrlEncoded
		@POST("/venue/create")
		Call<CreateVenueResponse> createVenue(@FieldMap Map<String, String> queryParams);

	}

	private CreateVenueService createVenueService;

	public interface ConversationDeleteApi2 {
		@FormUrlEncoded
		@POST("/message/conversation/delete")
		Call<CommonResponse> deleteConversation(@Field("messageId") String messageId, @Field("mcId") String mcId);

	}

	/**
	 * The email travels in the URL query string, not in a form or JSON body, even though this is a
	 * POST.
	 */
	public interface AccountEmailApi {
		@POST("/account/update/email")
		Call<CommonResponse> updateEmail(@Query("email") String email);
	}

	private PasswordApi passwordApi;

	private AdsService adsApi;

	public interface BannerApi {
		@GET("/banner")
		Call<InHouseCustomAdResponse> bannerAds(@QueryMap Map<String, String> queryParams);
	}

	private BannerApi bannerAdsApi;

	private SubscriptionApi adsFreeSubscriptionService;

	private BlockMessageGroupMembersApi blockedMembersService;

	/**
	 * Same lazy pattern as every getter here: create once from the shared Retrofit, then reuse.
	 */
	public GroupExitApi getExitMessagingGroupService(Context context){
		Logger.logMessage("RequestManager", "getExitMessagingGroupService");
		if (exitGroupApi == null){
			Logger.logMessage("RequestManager", "getExitMessagingGroupService: create new");
			exitGroupApi = getRestAdapter2(context).create(GroupExitApi.class);
		}
		return exitGroupApi;
	}

	public JoinAcceptApi getRespondTeamJoinRequestService2(Context context){
		Logger.logMessage("RequestManager", "getRespondTeamJoinRequestService()");
		if(joinAcceptService == null){
			Logger.logMessage("RequestManager", "getRespondTeamJoinRequestService() create new ");
			joinAcceptService = getRestAdapter2(context).create(JoinAcceptApi.class);
		}
		return joinAcceptService;
	}

	/**
	 * Only drops the cached proxy. The shared Retrofit, its client and its interceptor stay as
	 * they are.
	 */
	public void resetAdsFreeSubscriptionService2(){
		Logger.logMessage("RequestManager", "resetAdsFreeSubscriptionService()");
		adsFreeSubscriptionService = null;
	}

	public void resetJoinTeamRequestService2(){
		Logger.logMessage("RequestManager", "resetJoinTeamRequestService()");
		carpoolApi = null;
	}

	public void resetTeamItemService2(){
		Logger.logMessage("RequestManager", "resetTeamItemService()");
		payApi = null;
	}


	public FavoriteService getFavoriteService2(Context context){
		Logger.logMessage("RequestManager", "getFavoriteService()");
		if(favoriteService == null){
			Logger.logMessage("RequestManager", "getFavoriteService(): Create New");
			favoriteService = getRestAdapter2(context).create(FavoriteService.class);
		}
		return favoriteService;
	}

	/**
	 * Builds the Retrofit on the first call only. The context passed on that first call is the one
	 * the interceptor keeps for every later request. Contexts passed on later calls are not used.
	 */
	public Retrofit getRestAdapter2(final Context context ){
		Logger.logMessage("RequestManager", "getRestAdapter()");
		if(retrofit == null){
			Logger.logMessage("RequestManager", "getRestAdapter() create adapter");
			//Setup okhttp interceptor
			OkHttpClient.Builder b = new OkHttpClient.Builder();
			// Runs on every request, so a login token, session or device id stored later is picked
			// up without rebuilding the client.
			b.addInterceptor(new Interceptor() {
				@Override
				public Response intercept(Chain chain) throws IOException {
					Request original = chain.request();
					Request.Builder toSend = original.newBuilder();
					// A null or empty token or session leaves its header out entirely rather than
					// sending an empty value.
					String tok = PreferenceStore.getLoginToken();
					if(!TextUtils.isEmpty(tok)){
						toSend.header("token", tok);
					}
					String ses = PreferenceStore.getUserSession();
					if(!TextUtils.isEmpty(ses)){
						toSend.header("session", ses);
					}
					// The ad id is read before the device check because it feeds both the device
					// and google-ad-id headers.
					String adId = PreferenceStore.getGoogleAdvertisementId();
					String uid = PreferenceStore.getUserDeviceId();
					if(!TextUtils.isEmpty(uid)){
						// adId is tested only for null here. Example: uid "u1" with adId "a9"
						// gives "u1:a9", with a null adId gives "u1", and with an empty adId gives
						// "u1:". Without a uid, neither device nor unique-id is sent.
						toSend.header("device",uid + (adId != null ? ":" + adId : ""));
						toSend.header("unique-id", uid);
					}
					// Sent whenever the ad id is non-empty, even when no device id exists.
					if(!TextUtils.isEmpty(adId)){
						toSend.header("google-ad-id", adId);
					}

					// Read per request through the captured context. A null result omits the
					// header.
					String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					if(androidId != null){
						toSend.header("android-id", androidId);
					}

					String osVersion = Build.VERSION.RELEASE;
					StringBuilder sb = new StringBuilder();
					// Order matters: a large screen always reports Tablet, and isTablet is
					// consulted only when isHoneycombOrNewer is false. Every other case reports
					// Phone.
					if (UiUtils.isLargeScreen(context)) {
						sb.append("Android Tablet");
					} else if (UiUtils.isHoneycombOrNewer()) {
						sb.append("Android Phone");
					} else if (UiUtils.isTablet(context)) {
						sb.append("Android Tablet");
					} else {
						sb.append("Android Phone");
					}
					sb.append(": ")
							.append(Build.MODEL)
							.append("-")
							.append(Build.VERSION.SDK_INT)
							.append(" ")
							.append(Build.MANUFACTURER);

					// Example value: "5.6.2 516 <release> Android Phone: <model>-<sdk>
					// <manufacturer>". The version and build numbers repeat the app-version and
					// build-version headers below, so they must change together.
					toSend.header("platform", "5.6.2" + " " + "516" + " " + osVersion + " " + sb);
					toSend.header("app-version", "5.6.2");
					toSend.header("build-version", "516");
					toSend.header("version", "1.3");
					toSend.header("Accept-Charset", "UTF-8");
					// Applies the override to this one request, then clears the flag and restores
					// "application/json" so later requests use the default.
					if(contentTypeOverridden){
						toSend.header("Content-Type", contentType);
						contentTypeOverridden = false;
						contentType = "application/json";
					}
					toSend.header("utc-offset", UiUtils.getTimeZoneOffsetHours() + "");
					toSend.header("locale", MainApplication.locale);

					if(AppFlavor.isRewardsForFans()){
						toSend.header("app-id", "REWARDS-FOR-FANS");
					}
					else if(AppFlavor.isLakeside()){
						toSend.header("app-id", "LAKESIDE");
					}

					// Keeps the original method and body. Only the headers set above are added or
					// replaced.
					Request.Builder requestBuilder =
							toSend.method(original.method(), original.body());
					Request request = requestBuilder.build();
					return chain.proceed(request);
				}
			});
			// Connect gives up after 20 s. Read and write each allow 30 s of inactivity.
			b.connectTimeout(20000, TimeUnit.MILLISECONDS);
			b.readTimeout(30000, TimeUnit.MILLISECONDS);
			b.writeTimeout(30000, TimeUnit.MILLISECONDS);
			//custom deserializers can be added here
			GsonBuilder gsonb = new GsonBuilder()
					.registerTypeAdapterFactory(new ActivityCallbackAdapterFactory())
					.serializeNulls()
					.setPrettyPrinting()
					.setLenient();
			// serializeNulls sends null fields as JSON null instead of dropping them. Lenient
			// parsing accepts malformed JSON from the server. Pretty printing only adds whitespace
			// to outgoing bodies.
			Gson gson = gsonb.create();

			OkHttpClient client = b.build();

			// Retrofit uses the first converter factory that returns a converter for a type. The
			// plain-text factory is added first, so Gson handles only the types it declines.
			// Swapping the two factories changes how those types are read and written.
			Retrofit.Builder builder = new Retrofit.Builder();
			// No path segment, so paths with and without a leading slash both resolve from the
			// host root.
			builder.baseUrl("https://api.teamservice.example");
			//converters applied one at a time and used in the order added
			builder.addConverterFactory(new PlainTextConverterFactory());

			// custom json, gson here
			builder.addConverterFactory(GsonConverterFactory.create(gson));
			// The client carries the header interceptor and the timeouts, so every service created
			// from this Retrofit gets both.
			builder.client(client);

			retrofit = builder.build();
		}
		return retrofit;
	}

	public void resetAppPropertiesService2(){
		Logger.logMessage("RequestManager", "resetAppPropertiesService()");
		appPropertiesService = null;
	}

	public void resetLiveCoverageService2(){
		Logger.logMessage("RequestManager","resetLiveCoverageService()");
		memberDetailService = null;
	}

	public void resetTeamListService2(){
		Logger.logMessage("RequestManager", "resetTeamListService()");
		adsApi = null;
	}

	public FeedbackService getFeedbackService2(Context context){
		Logger.logMessage("RequestManager", "getFeedbackService()");
		if(feedbackService == null){
			Logger.logMessage("RequestManager", "getFeedbackService(): Create New");
			feedbackService = getRestAdapter2(context).create(FeedbackService.class);
		}
		return feedbackService;
	}

	public ChatGroupAdminRemoveApi getRevokeAdminToMessagingGroupService(Context context){
		Logger.logMessage("RequestManager", "getRevokeAdminToMessagingGroupService");
		if (revokeAdminToMessagingGroupService == null){
			Logger.logMessage("RequestManager", "getRevokeAdminToMessagingGroupService: create new");
			revokeAdminToMessagingGroupService = getRestAdapter2(context).create(ChatGroupAdminRemoveApi.class);
		}
		return revokeAdminToMessagingGroupService;
	}



	public void resetAppUpdateCheckService2(){
		Logger.logMessage("RequestManager", "resetAppUpdateCheckService()");
		appUpdateCheckService = null;
	}

	public void resetManagerService2(){
		Logger.logMessage("RequestManager", "resetManagerService()");
		attachmentApi = null;
	}

	public void resetTeamMsgDetailListService2(){
		Logger.logMessage("RequestManager", "resetTeamMsgDetailListService()");
		teamMsgDetailListService = null;
	}

	public FileDownloadApi getFileService2(Context context){
		Logger.logMessage("RequestManager", "getFileService()");
		if(fileDownloadApi == null){
			Logger.logMessage("RequestManager", "getFileService(): Create New");
			fileDownloadApi = getRestAdapter2(context).create(FileDownloadApi.class);
		}
		return fileDownloadApi;
	}

	public SaleItemService getSaleItemService2(Context context){
		Logger.logMessage("RequestManager", "getSaleItemService()");
		if(teamInviteService == null){
			Logger.logMessage("RequestManager", "getSaleItemService(): Create New");
			teamInviteService = getRestAdapter2(context).create(SaleItemService.class);
		}
		return teamInviteService;
	}

	public void resetCancelScheduleService2(){
		Logger.logMessage("RequestManager", "resetCancelScheduleService()");
		cancelScheduleService = null;
	}

	public void resetMarkAttendanceByAdminService2(){
		Logger.logMessage("RequestManager", "resetMarkAttendanceByAdminService()");
		locationApi = null;
	}







	public void resetTeamMsgFlagListService2(){
		Logger.logMessage("RequestManager", "resetTeamMsgFlagListService()");
		teamMsgFlagListService = null;
	}

	public EventService getForgotPasswordService(Context context){
		Logger.logMessage("RequestManager", "getForgotPasswordService()");
		if(forgotPasswordService == null){
			Logger.logMessage("RequestManager", "getForgotPasswordService() create new ");
			forgotPasswordService = getRestAdapter2(context).create(EventService.class);
		}
		return forgotPasswordService;
	}

	public SaleItemApi getSalesPaymentService2(Context context){
		Logger.logMessage("RequestManager", "getSalesPaymentService()");
		if(joinRequestApi == null){
			Logger.logMessage("RequestManager", "getSalesPaymentService(): Create New");
			joinRequestApi = getRestAdapter2(context).create(SaleItemApi.class);
		}
		return joinRequestApi;
	}

	public void resetCarPoolUsersService2(){
		Logger.logMessage("RequestManager", "resetCarPoolUsersService()");
		carPoolUsersService = null;
	}

	public void resetMarkGoingStatusAdminService2(){
		Logger.logMessage("RequestManager", "resetMarkGoingStatusAdminService()");
		markGoingStatusAdminService = null;
	}

	public void resetTeamScoreListService2(){
		Logger.logMessage("RequestManager", "resetTeamScoreListService()");
		teamScoreListService = null;
	}

	public FundraiserApi getFundraiserService2(Context context){
		Logger.logMessage("RequestManager", "getFundraiserService()");
		if(accountRepository == null){
			Logger.logMessage("RequestManager", "getFundraiserService(): Create New");
			accountRepository = getRestAdapter2(context).create(FundraiserApi.class);
		}
		return accountRepository;
	}

	public TeamListApi getLakesideTeamsService2(Context context){
		Logger.logMessage("RequestManager", "getLakesideTeamsService()");
		if(teamRepository == null){
			Logger.logMessage("RequestManager", "getLakesideTeamsService(): Create New");
			teamRepository = getRestAdapter2(context).create(TeamListApi.class);
		}
		return teamRepository;
	}

	public void resetChangeEmailService2(){
		Logger.logMessage("RequestManager","resetChangeEmailService()");
		changeEmailService = null;
	}

	public void resetMarkMessageAsAbuseService2(){
		Logger.logMessage("RequestManager","resetMarkMessageAsAbuseService()");
		markMessageAsAbuseService = null;
	}


	public void resetTeamService2 () {
		Logger.logMessage("RequestManager", "resetTeamService()");
		messageApi = null;
	}






	public JoinListApi getGetPendingJoinRequestsService2(Context context){
		Logger.logMessage("RequestManager", "getGetPendingJoinRequestsService()");
		if(joinListService == null){
			Logger.logMessage("RequestManager", "getGetPendingJoinRequestsService() create new ");
			joinListService = getRestAdapter2(context).create(JoinListApi.class);
		}
		return joinListService;
	}



	public FavoriteScheduleListService getScheduleFavoriteListService(Context context){
		Logger.logMessage("RequestManager", "ScheduleFavoriteListService()");
		if(scheduleFavoriteListService == null){
			Logger.logMessage("RequestManager", "ScheduleFavoriteListService() create new ");
			scheduleFavoriteListService = getRestAdapter2(context).create(FavoriteScheduleListService.class);
		}
		return scheduleFavoriteListService;
	}

	public void resetChangePasswordService2(){
		Logger.logMessage("RequestManager", "resetChangePasswordService()");
		passwordApi = null;
	}

	public void resetMarkMessageAsDeleteService2(){
		Logger.logMessage("RequestManager", "resetMarkMessageAsDeleteService()");
		markMessageAsDeleteService = null;
	}

	public void resetTeamTrackItemsService2(){
		Logger.logMessage("RequestManager", "resetTeamTrackItemsService()");
		teamTrackItemsService = null;
	}

	public LiveService getGetScheduleDetailsService2(Context context){
		Logger.logMessage("RequestManager", "getGetScheduleDetailsService()");
		if(getScheduleDetailsService == null){
			Logger.logMessage("RequestManager", "getGetScheduleDetailsService(): Create New");
			getScheduleDetailsService = getRestAdapter2(context).create(LiveService.class);
		}
		return getScheduleDetailsService;
	}

	public CardService getScheduleListService2(Context context){
		Logger.logMessage("RequestManager", "getScheduleListService()");
		if(cardApi == null){
			Logger.logMessage("RequestManager", "getScheduleListService(): Create New");
			cardApi = getRestAdapter2(context).create(CardService.class);
		}
		return cardApi;
	}

	public void resetCheckScheduleRuleService2(){
		Logger.logMessage("RequestManager", "resetCheckScheduleRuleService()");
		scheduleRuleCheckService = null;
	}

	public void resetMarkScheduleAttendanceService2(){
		Logger.logMessage("RequestManager", "resetMarkScheduleAttendanceService()");
		markScheduleAttendanceService = null;
	}

	public void resetTicketService2(){
		Logger.logMessage("RequestManager", "resetTicketService()");
		markApi = null;
	}

	public ChatGroupService getGetScheduleSignupItemsService2(Context context){
		Logger.logMessage("RequestManager", "getGetScheduleSignupItemsService()");
		if(chatGroupService == null){
			Logger.logMessage("RequestManager", "getGetScheduleSignupItemsService() create new ");
			chatGroupService = getRestAdapter2(context).create( ChatGroupService.class);
		}
		return chatGroupService;
	}

	public PaymentProfileService getSearchTeamService2(Context context){
		Logger.logMessage("RequestManager", "getSearchTeamService()");
		if(attendanceRepository == null){
			Logger.logMessage("RequestManager", "getSearchTeamService(): Create New");
			attendanceRepository = getRestAdapter2(context).create(PaymentProfileService.class);
		}
		return attendanceRepository;
	}

	public void resetCreateAccountService2(){
		Logger.logMessage("RequestManager", "resetCreateAccountService()");
		accountCreateApi = null;
	}

	public void resetMarkScheduleAttendanceStatusService2(){
		Logger.logMessage("RequestManager", "resetMarkScheduleAttendanceStatusService()");
		markScheduleAttendanceStatusService = null;
	}

	public void resetUpdateNotesAndAttachmentService2(){
		Logger.logMessage("RequestManager", "resetUpdateNotesAndAttachmentService()");
		updateNotesAndAttachmentService = null;
	}

	public SponsorFeedApi getGetSponsoredOffersService2(Context context){
		Logger.logMessage("RequestManager", "getGetSponsoredOffersService()");
		if(sponsorFeedApi == null){
			Logger.logMessage("RequestManager", "getGetSponsoredOffersService(): Create New");
			sponsorFeedApi = getRestAdapter2(context).create(SponsorFeedApi.class);
		}
		return sponsorFeedApi;
	}

	public TeamService getSearchVenueService2(Context context){
		Logger.logMessage("RequestManager", "getSearchVenueService()");
		if(scheduleRepository == null){
			Logger.logMessage("RequestManager", "getSearchVenueService(): Create New");
			scheduleRepository = getRestAdapter2(context).create(TeamService.class);
		}
		return scheduleRepository;
	}

	public void resetCreateNewChatGroupService2(){
		Logger.logMessage("RequestManager", "resetCreateNewChatGroupService()");
		chatGroupCreateApi = null;
	}

	public void resetMatchTypeService2(){
		Logger.logMessage("RequestManager", "resetMatchTypeService()");
		favoriteRepository = null;
	}

	public void resetUpdatePlayerDetailService2(){
		Logger.logMessage("RequestManager", "resetUpdatePlayerDetailService()");
		teamTagService = null;
	}

	public TimezoneApi getGetTimezoneListService2(Context context){
		Logger.logMessage("RequestManager", "getGetTimezoneListService()");
		if(timezoneApi == null){
			Logger.logMessage("RequestManager", "getGetTimezoneListService(): Create New");
			timezoneApi = getRestAdapter2(context).create(TimezoneApi.class);
		}
		return timezoneApi;
	}

	public CustomParamsService getSendMessagePaidEventService2(Context context){
		Logger.logMessage("RequestManager", "getSendMessagePaidEventService()");
		if(customParamsApi == null){
			Logger.logMessage("RequestManager", "getSendMessagePaidEventService(): Create New");
			customParamsApi = getRestAdapter2(context).create(CustomParamsService.class);
		}
		return customParamsApi;
	}

	public void resetCreateScheduleService2(){
		Logger.logMessage("RequestManager", "resetCreateScheduleService()");
		scheduleCreateApi = null;
	}

	public void resetMemberDetailService2(){
		Logger.logMessage("RequestManager", "resetMemberDetailService()");
		liveScheduleRepository = null;
	}

	public void resetUpdateScheduleDetailsService2(){
		Logger.logMessage("RequestManager", "resetUpdateScheduleDetailsService()");
		sponsorOfferApi = null;
	}

	public RuleRepository getGetUnlinkedPlayerListService2(Context context){
		Logger.logMessage("RequestManager", "getGetUnlinkedPlayerListService()");
		if(accountApi == null){
			Logger.logMessage("RequestManager", "getGetUnlinkedPlayerListService(): Create New");
			accountApi = getRestAdapter2(context).create(RuleRepository.class);
		}
		return accountApi;

	}

	public MessagePostApi sendMessage2 (Context context) {
		Logger.logMessage("RequestManager", "sendMessage()");
		if(sendMessageService == null){
			Logger.logMessage("RequestManager", "sendMessage() create new ");
			sendMessageService = getRestAdapter2(context).create(MessagePostApi.class);
		}
		return sendMessageService;
	}

	public void resetCreateVenueService2(){
		Logger.logMessage("RequestManager", "resetCreateVenueService()");
		createVenueService = null;
	}

	public void resetMemberMessageStatusService2(){
		Logger.logMessage("RequestManager", "resetMemberMessageStatusService()");
		memberMessageStatusService = null;
	}

	public void resetUpdateUserLocationService2(){
		Logger.logMessage("RequestManager", "resetUpdateUserLocationService()");
		updateUserLocationService = null;
	}

	public LocationApi getGetUserLocationService2(Context context){
		Logger.logMessage("RequestManager", "getGetUserLocationService()");
		if(userLocationService == null){
			Logger.logMessage("RequestManager", "getGetUserLocationService(): Create New");
			userLocationService = getRestAdapter2(context).create(LocationApi.class);
		}
		return userLocationService;
	}

	public ChatMessageApi sendWallMessageService(Context context){
		Logger.logMessage("RequestManager", "SendWallMessageService()");
		if(sendWallMessageService == null){
			Logger.logMessage("RequestManager", "SendWallMessageService() create new ");
			sendWallMessageService = getRestAdapter2(context).create(ChatMessageApi.class);
		}
		return sendWallMessageService;
	}

	public void resetCustomParameterService2(){
		Logger.logMessage("RequestManager", "resetCustomParameterService()");
		customParameterService = null;
	}

	public void resetMemberMessagingBlockService2(){
		Logger.logMessage("RequestManager", "resetMemberMessagingBlockService()");
		messagingBlockService = null;
	}

}
