package com.brirorix.instateam.api;

import com.brirorix.instateam.model.AddSignupItemResponse;
import com.brirorix.instateam.model.AppPropertyResponse;
import com.brirorix.instateam.model.AppVersionCheckResponse;
import com.brirorix.instateam.model.CarPoolListResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ContactMembers;
import com.brirorix.instateam.model.CreateEvent;
import com.brirorix.instateam.model.CreateEventResponse;
import com.brirorix.instateam.model.CreateVenueResponse;
import com.brirorix.instateam.model.DeleteScheduleResponse;
import com.brirorix.instateam.model.GuestListResponse;
import com.brirorix.instateam.model.InHouseCustomAdResponse;
import com.brirorix.instateam.model.InboxMessageResponse;
import com.brirorix.instateam.model.InterstitialAdsResponse;
import com.brirorix.instateam.model.MemberDetail;
import com.brirorix.instateam.model.OpponentTeamNameResponse;
import com.brirorix.instateam.model.OrganizationNamesResponse;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.model.PendingJoinRequestResponse;
import com.brirorix.instateam.model.PendingRequestCountResponse;
import com.brirorix.instateam.model.ProfileResponse;
import com.brirorix.instateam.model.PromoMsgResponse;
import com.brirorix.instateam.model.ScheduleDetailsResponse;
import com.brirorix.instateam.model.ScheduleRuleResponse;
import com.brirorix.instateam.model.SearchVenueResponse;
import com.brirorix.instateam.model.SendMessageInConversationResponse;
import com.brirorix.instateam.model.SignupItemListResponse;
import com.brirorix.instateam.model.TeamMsgDetailListResponse;
import com.brirorix.instateam.model.TeamMsgFlagListResponse;
import com.brirorix.instateam.model.TeamMsgRepliesListResponse;
import com.brirorix.instateam.model.TeamSignupItemChangeList;
import com.brirorix.instateam.model.TeamSignupItemListResponse;
import com.brirorix.instateam.model.UserLocationResponse;
import com.brirorix.instateam.model.UserProfileResponse;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;
import java.util.HashMap;
import java.util.Map;

/**
 * Declares the backend's Retrofit service interfaces. Every path starts with "/", so Retrofit
 * resolves it against the host root and drops any path segment carried by the base URL.
 */
public class RequestManager {

    private retrofit2.q retrofit;
    private FavoriteService favoriteService;
    private PasswordApi passwordApi;
    private FileDownloadApi fileDownloadApi;
    private EventService forgotPasswordService;
    private InterstitialAdsApi interstitialAdsApi;
    private AddTeamMemberApi addTeamMemberApi;
    private BannerAdService bannerAdsApi;
    private AddGroupMemberApi addGroupMemberApi;
    private AccountCreateApi accountCreateApi;
    private GroupExitApi exitGroupApi;
    private TeamMembersApi teamMembersApi;
    private UserDetailsApi userDetailsApi;
    private ViewTeamApi viewTeamApi;
    private TeamSettingsApi teamSettingsApi;
    private ScheduleAttendeesApi scheduleAttendeesApi;
    private ScheduleMessageApi scheduleMessageApi;
    private ScheduleListApi scheduleListApi;
    private InviteApi inviteApi;
    private TeamInfoApi teamInfoApi;
    private RosterApi rosterApi;
    private TeamListApi teamListApi;
    private ScoreListApi scoreListApi;
    private MembersApi membersApi;
    private SignupItemApi signupItemApi;
    private RemoveMemberApi removeMemberApi;
    private NotificationApi notificationApi;
    private VenueSearchService venueApi;
    private UpdateTeamApi updateTeamApi;
    private CreateVenueService createVenueService;
    private OtherAddApi teamOtherApi;
    private ScheduleGuestApi organizationRepository;
    private JoinTeamApi joinTeamApi;
    private OrganizationApi organizationApi;
    private PlayerAddApi playerAddApi;

    /**
     * Each map entry becomes a URL query parameter. Retrofit throws IllegalArgumentException for a
     * null map, a null key or a null value.
     */
    public interface VenueSearchService {
        @GET("/venue/search")
        Call<SearchVenueResponse> searchVenue(@QueryMap Map<String, String> requestBody);
    }

    public interface VenueDeleteApi {
        @FormUrlEncoded
        @POST("/venue/delete")
        Call<CommonResponse> deleteVenue(@Field("venueId") String venueId, @Field("teamId") String teamId);
    }

    public interface CreateVenueService {
        /**
         * Field-map entries become the form-encoded body. A null map, key or value makes Retrofit
         * throw before any request is sent.
         */
        @FormUrlEncoded
        @POST("/venue/create")
        Call<CreateVenueResponse> createVenue(@FieldMap Map<String, String> reqBody);
    }

    public interface EventService {
        @FormUrlEncoded
        @POST("/account/forgotpass")
        Call<CommonResponse> forgotPassword(@Field("email") String email);
    }

    /**
     * The request address is supplied entirely at call time, not from a fixed path.
     */
    public interface FileDownloadApi {
        @GET
        Call<ResponseBody> downloadUrl(@Url String url);
    }

    public interface PasswordApi {
        @FormUrlEncoded
        @POST("/account/changepass")
        Call<CommonResponse> changePassword(@Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword);
    }

    public interface AppUpdatesApi {
        @GET("/message/app/updates")
        Call<AppVersionCheckResponse> checkAppUpdates();
    }

    public interface AppConfigApi {
        @GET("/config")
        Call<AppPropertyResponse> getAppConfig();
    }

    public interface InterstitialAdsApi {
        @GET("/intad")
        Call<InterstitialAdsResponse> getAds(@QueryMap Map<String, String> bodyParams);
    }

    public interface BannerAdService {
        @GET("/banner")
        Call<InHouseCustomAdResponse> getCustomBannerAds(@QueryMap Map<String, String> options);
    }

    public interface AccountCreateApi {
        @FormUrlEncoded
        @POST("/account/create")
        Call<UserProfileResponse> createAccount(@FieldMap Map<String, String> reqBody);
    }

    /**
     * Two overloads share this path. The first sends CreateEvent through the configured body
     * converter, and the second sends a multipart request with a file.
     */
    public interface ScheduleUpdateApi {
        @POST("/team/schedule/update")
        Call<CommonResponse> updateSchedule(@Body CreateEvent createEvent);

        /**
         * Each map entry becomes its own part. Retrofit leaves out a null file part, but a
         * multipart request with an empty map and no file fails because it needs at least one
         * part.
         */
        @Multipart
        @POST("/team/schedule/update")
        Call<CommonResponse> updateSchedule(@PartMap Map<String, String> reqBody, @Part MultipartBody.Part fileBody);
    }

    public interface TeamDeleteApi {
        /**
         * A boolean field is sent as the text "true" or "false".
         */
        @FormUrlEncoded
        @POST("/team/delete")
        Call<CommonResponse> deleteTeam(@Field("teamId") String teamId, @Field("forceDelete") boolean forceDelete);
    }

    public interface ScheduleTypeApi {
        @FormUrlEncoded
        @POST("/team/schedule/type/delete")
        Call<CommonResponse> deleteCustomScheduleType(@Field("teamId") String teamId, @Field("customType") String customType);
    }

    /**
     * Overloads are chosen by argument types, so this multipart form and the CreateEvent body form
     * below both post to the same path.
     */
    public interface ScheduleCreateApi {
        @Multipart
        @POST("/team/schedule/create")
        Call<CreateEventResponse> createSchedule(@PartMap Map<String, String> reqBody, @Part MultipartBody.Part fileBody);

        @POST("/team/schedule/create")
        Call<CreateEventResponse> createSchedule(@Body CreateEvent createEvent);
    }

    public interface DeleteScheduleService {
        @FormUrlEncoded
        @POST("/team/schedule/delete")
        Call<DeleteScheduleResponse> deleteSchedule(@FieldMap Map<String, String> bodyParams);
    }

    public interface TeamMembersAddApi {
        @FormUrlEncoded
        @POST("/team/members/add/team")
        Call<CommonResponse> addTeamMember(@FieldMap Map<String, String> bodyParams);
    }

    public interface OtherAddApi {
        @FormUrlEncoded
        @POST("/team/other/add")
        Call<CommonResponse> addContact(@FieldMap Map<String, String> bodyParams);
    }

    public interface AddPlayersApi {
        @POST("/team/players/add")
        Call<CommonResponse> addContacts(@Body ContactMembers contactMembers);
    }

    public interface JoinAcceptApi {
        /**
         * The accept or reject decision goes as the text "true" or "false".
         */
        @FormUrlEncoded
        @POST("/team/join/accept")
        Call<CommonResponse> performActionOnRequest(@Field("action") boolean action, @Field("requestId") String requestId);
    }

    public interface AttendApi {
        @FormUrlEncoded
        @POST("/team/schedule/attend")
        Call<CommonResponse> attendEvent(@FieldMap() Map<String, String> bodyParams);
    }

    public interface AttendStatusApi {
        @FormUrlEncoded
        @POST("/team/schedule/attend/status")
        Call<CommonResponse> attendEventStatus(@FieldMap() Map<String, String> bodyParams);
    }

    public interface LiveService {
        @GET("/team/schedule/detail")
        Call<ScheduleDetailsResponse> getScheduleDetail(@QueryMap Map<String, String> reqBody);
    }

    /**
     * Signup calls for a team's item list and for a single schedule's items share this interface
     * but use different paths and ids.
     */
    public interface SignupItemApi {
        @GET("/team/signup/list")
        Call<TeamSignupItemListResponse> getTeamSignupItems(@Query("teamId") String teamId);

        @FormUrlEncoded
        @POST("/team/schedule/signup/delete")
        Call<CommonResponse> deleteSignupItem(@FieldMap() Map<String, String> reqBody);

        @FormUrlEncoded
        @POST("/team/schedule/signup/add")
        Call<AddSignupItemResponse> addSignupItem(@FieldMap Map<String, String> reqBody);

        @GET("/team/schedule/signup/list")
        Call<SignupItemListResponse> getSignupItems(@Query("scheduleId") String scheduleId);

        /**
         * Any null argument is left out of the form body rather than sent as an empty value.
         */
        @FormUrlEncoded
        @POST("/team/schedule/signup/volunteer")
        Call<CommonResponse> volunteerForSignupItems(@Field("scheduleId") String scheduleId, @Field("signupItemId") String signupItemId, @Field("signoutItemId") String signoutItemId);

        @Multipart
        @POST("/team/schedule/signup/update")
        Call<CommonResponse> updateSignupItem(@PartMap Map<String, String> reqBody, @Part MultipartBody.Part fileBody);

        @FormUrlEncoded
        @POST("/team/schedule/signup/update")
        Call<CommonResponse> updateSignupItem(@FieldMap Map<String, String> reqBody);

        /**
         * Multipart twin of the form-encoded add above. The file part may be null, and then only
         * the map entries are sent.
         */
        @Multipart
        @POST("/team/schedule/signup/add")
        Call<AddSignupItemResponse> addSignupItem(@PartMap Map<String, String> reqBody, @Part MultipartBody.Part fileBody);

        @FormUrlEncoded
        @POST("/team/schedule/signup/reminder")
        Call<CommonResponse> sendReminder(@FieldMap Map<String, String> reqBody);

        /**
         * Same path as the form overload above, but the change list goes as a converter-serialized
         * body instead of form fields.
         */
        @POST("/team/schedule/signup/volunteer")
        Call<CommonResponse> volunteerForSignupItems(@Body TeamSignupItemChangeList signupItemChangeList);

    }

    public interface ScheduleGuestApi {

        @GET("/team/schedule/view")
        Call<ScheduleDetailsResponse> viewSchedule(@Query("scheduleId") String scheduleId);

        @GET("/team/schedule/guest/list")
        Call<GuestListResponse> getGuestList(@Query("scheduleId") String scheduleId, @Query("memberId") String memberId);

        @FormUrlEncoded
        @POST("/team/schedule/guest/remove")
        Call<CommonResponse> removeGuest(@Field("scheduleId") String scheduleId, @Query("memberId") String memberId, @Field("firstName") String firstName, @Field("lastName") String lastName);

        /**
         * As with removal, memberId goes in the query string and the remaining values go in the
         * form body.
         */
        @FormUrlEncoded
        @POST("/team/schedule/guest/add")
        Call<CommonResponse> addGuest(@Field("scheduleId") String scheduleId, @Query("memberId") String memberId, @Field("firstName") String firstName, @Field("lastName") String lastName);

        @FormUrlEncoded
        @POST("/team/schedule/refreshment/member/add")
        Call<CommonResponse> addRefreshmentMember(@Field("scheduleId") String scheduleId, @Field("memberId") String memberId, @Field("items") String items);

        @FormUrlEncoded
        @POST("/team/schedule/refreshment/member/remove")
        Call<CommonResponse> removeRefreshmentMember(@Field("scheduleId") String scheduleId, @Field("memberId") String memberId);
    }

    public interface ScheduleRuleApi {
        @FormUrlEncoded
        @POST("/team/schedule/rule/check")
        Call<ScheduleRuleResponse> checkScheduleRule(@Field("teamIds") String teamIds,
                                                     @Field("eventType") String eventType,
                                                     @Field("opponentTeamName") String opponentTeamName);
    }

    /**
     * The parameter type is HashMap, so callers must pass a HashMap rather than any Map.
     */
    public interface InboxService {
        @GET("/message/inbox")
        Call<InboxMessageResponse> getInboxMessages(@QueryMap HashMap<String, String> bodyParams);
    }

    public interface PlayerAddApi {
        @POST("/team/player/add")
        Call<CommonResponse> addPlayer(@Body MemberDetail memberDetail);

        /**
         * Multipart overload of the same path. When the file part is null, only the map entries
         * are sent.
         */
        @Multipart
        @POST("/team/player/add")
        Call<CommonResponse> addPlayer(@PartMap Map<String, String> params, @Part MultipartBody.Part file);

    }

    public interface MemberUpdateApi {
        @FormUrlEncoded
        @POST("/team/member/inactivate")
        Call<CommonResponse> inactivateMember(@Field("memberId") String memberId, @Field("teamId") String teamId);

        @FormUrlEncoded
        @POST("/team/member/activate")
        Call<CommonResponse> activateMember(@Field("memberId") String memberId, @Field("teamId") String teamId);

        /**
         * Three overloads post to this path: a raw map or a MemberDetail as a converter-serialized
         * body, or a multipart request with up to two files, where a null file part is skipped.
         */
        @POST("/team/player/update")
        Call<CommonResponse> updatePlayer(@Body Map<String, String> params);

        @Multipart
        @POST("/team/player/update")
        Call<CommonResponse> updatePlayer(@PartMap Map<String, String> params, @Part MultipartBody.Part firstFile, @Part MultipartBody.Part secondFile);

        @POST("/team/player/update")
        Call<CommonResponse> updatePlayer(@Body MemberDetail memberDetail);
    }

    public interface ParentAddApi {
        @POST("/team/parent/add")
        Call<CommonResponse> addParent(@Body ParentDetail parentDetail);

        /**
         * Multipart overload with up to two files. Null file parts are skipped, and the map must
         * then be non-empty so the request has at least one part.
         */
        @Multipart
        @POST("/team/parent/add")
        Call<CommonResponse> addParent(@PartMap Map<String, String> params, @Part MultipartBody.Part firstFile, @Part MultipartBody.Part secondFile);

    }

    public interface ParentDeleteApi {
        @FormUrlEncoded
        @POST("/team/parent/delete")
        Call<CommonResponse> deleteParent(@FieldMap Map<String, String> params);
    }

    /**
     * Every carpool mutation takes a field map, so a null key or value in any of them throws
     * before sending.
     */
    public interface CarpoolApi {
        @FormUrlEncoded
        @POST("/team/schedule/carpool/transport")
        Call<CommonResponse> addTransport(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/ride/transport/add")
        Call<CommonResponse> addRideForTransport(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/update")
        Call<CommonResponse> updateCarPool(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/ride/add")
        Call<CommonResponse> addRide(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/transport/update")
        Call<CommonResponse> updateTransport(@FieldMap Map<String, String> params);

        /**
         * A null key omits the query parameter instead of sending it empty.
         */
        @GET("/account/suggestions")
        Call<OrganizationNamesResponse> getOrganizationNames(@Query("key") String key);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/ride/transport/remove")
        Call<CommonResponse> removeRideForTransport(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/ride/remove")
        Call<CommonResponse> removeRide(@FieldMap Map<String, String> params);

        @GET("/team/schedule/carpool/ride/members")
        Call<CarPoolListResponse> getRideMemberList(@Query("scheduleId") String scheduleId);

        /**
         * Reads from the v2 members path, while the ride member list above uses the ride path.
         */
        @GET("/team/schedule/carpool/members/v2")
        Call<CarPoolListResponse> getCarPoolList(@Query("scheduleId") String scheduleId);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/transport/delete")
        Call<CommonResponse> deleteTransport(@Field("scheduleId") String scheduleId, @Field("transportId") String transportId);

    }

    public interface FavoriteService {

        @FormUrlEncoded
        @POST("/team/schedule/favs/delete")
        Call<CommonResponse> removeFavorite(@Field("scheduleId") String scheduleId);

        @FormUrlEncoded
        @POST("/team/schedule/favs/add")
        Call<CommonResponse> addFavorite(@Field("scheduleId") String scheduleId);

    }

    public interface AccountProfileApi {

        @FormUrlEncoded
        @POST("/account/emailchange")
        Call<CommonResponse> changeEmail(@Field("email") String email);

        @FormUrlEncoded
        @POST("/account/profile")
        Call<CommonResponse> updateProfile(@FieldMap Map<String, String> params);

        /**
         * There is no body parameter, so Retrofit sends this POST with an empty request body.
         */
        @POST("/account/delete")
        Call<CommonResponse> deleteAccount();

        /**
         * Same path as the form-encoded profile update. The multipart form is picked when a file
         * part is passed, and a null file still sends the map entries.
         */
        @Multipart
        @POST("/account/profile")
        Call<CommonResponse> updateProfile(@PartMap Map<String, String> params, @Part MultipartBody.Part file);

        @GET("/account/profile")
        Call<ProfileResponse> getProfile();

        /**
         * Bodiless POST. The account is identified only by whatever the HTTP client attaches to
         * every request.
         */
        @POST("/account/confirmation")
        Call<CommonResponse> resendConfirmation();
    }

    public interface LogoutApi {
        /**
         * Bodiless POST, like account deletion and confirmation.
         */
        @POST("/account/logout")
        Call<CommonResponse> logout();
    }

    public interface LocationApi {
        @GET("/account/location")
        Call<UserLocationResponse> getLocation();
    }

    public interface LocationUpdateApi {
        @FormUrlEncoded
        @POST("/account/location")
        Call<CommonResponse> updateLocation(@FieldMap Map<String, String> reqBody);
    }

    public interface OpponentDefaultsApi {
        @GET("/team/schedule/oppnames/dflts")
        Call<OpponentTeamNameResponse> getOpponentTeamNames(@Query("type") String type);
    }

    public interface OppNameDeleteService {
        @FormUrlEncoded
        @POST("/team/schedule/oppname/delete")
        Call<CommonResponse> deleteOpponentName(@Field("teamId") String teamId, @Field("oppName") String oppName);
    }

    public interface AssignAdminApi {
        @FormUrlEncoded
        @POST("/team/assign/admin")
        Call<CommonResponse> assignAdminAction(@Field("teamId") String teamId, @Field("memberId") String memberId, @Field("assign") boolean assign);
    }

    public interface JoinCountApi {
        @GET("/team/join/list/count")
        Call<PendingRequestCountResponse> getPendingJoinRequestCount();
    }

    public interface JoinListApi {
        @GET("/team/join/list")
        Call<PendingJoinRequestResponse> getPendingJoinRequests();
    }

    public interface ConversationDeleteApi {
        @FormUrlEncoded
        @POST("/message/conversation/delete")
        Call<CommonResponse> deleteConversation(@Field("messageId") String messageId, @Field("mcId") String mcId);
    }

    public interface GroupExitApi {
        @FormUrlEncoded
        @POST("/message/group/exit")
        Call<CommonResponse> exitGroup(@Field("groupId") String groupId);
    }

    /**
     * Image and audio parts are each skipped when null. With both null, a non-empty map is still
     * needed for a valid multipart request.
     */
    public interface MessagePostApi {
        @Multipart
        @POST("/message/post")
        Call<SendMessageInConversationResponse> postPrivateMessage(@PartMap HashMap<String, String> params, @Part MultipartBody.Part imageFile, @Part MultipartBody.Part audioFile);

        /**
         * Form-encoded overload for messages without attachments. The HashMap must contain no null
         * keys or values.
         */
        @FormUrlEncoded
        @POST("/message/post")
        Call<SendMessageInConversationResponse> postPrivateMessage(@FieldMap HashMap<String, String> reqBody);

    }

    public interface MessageRepliesApi {
        /**
         * Both ids go as query parameters, and a null id leaves its parameter out.
         */
        @GET("/message/conversation/replies")
        Call<TeamMsgRepliesListResponse> getConversationDetail(@Query("mcId") String mcId, @Query("messageId") String messageId);

        @GET("/message/detail")
        Call<TeamMsgDetailListResponse> getSelfMessages(@Query("messageId") String messageId);
    }

    public interface MessageFlagApi {
        /**
         * The map is sent as query parameters on the v2 path, under the same null rules as the
         * other query maps.
         */
        @GET("/message/conversation/response/flag/v2")
        Call<TeamMsgFlagListResponse> getConversationResponse(@QueryMap HashMap<String, String> params);
    }

    public interface ConversationListApi {
        @GET("/message/conversations")
        Call<TeamMsgDetailListResponse> getConversationList(@QueryMap HashMap<String, String> params);
    }

    public interface PromoMessageApi {
        @GET("/message/appmsg")
        Call<PromoMsgResponse> getAppmsg();
    }

    public interface AccountEmailApi {
        /**
         * The email travels in the URL query string, and the POST carries an empty body.
         */
        @POST("/account/update/email")
        Call<CommonResponse> updateEmail(@Query("email") String email);
    }

    public interface MatchScoreApi {

        /**
         * Score updates have a multipart overload with one file part and a form-encoded overload
         * below. Both post to the same path.
         */
        @Multipart
        @POST("/team/match/score/update")
        Call<CommonResponse> updateScore(@PartMap Map<String, String> bodyParams, @Part MultipartBody.Part file);

        @FormUrlEncoded
        @POST("/team/match/score/delete")
        Call<CommonResponse> deleteScore(@Field("teamId") String teamId, @Field("scoreId") String scoreId);

        /**
         * Form-encoded score update for requests without a file. At least one entry is needed,
         * since a form body without fields is rejected.
         */
        @FormUrlEncoded
        @POST("/team/match/score/update")
        Call<CommonResponse> updateScore(@FieldMap Map<String, String> bodyParams);

    }

}
