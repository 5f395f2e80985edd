package com.brirorix.instateam.api;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brirorix.instateam.model.AppPropertyResponse;
import com.brirorix.instateam.model.AppVersionCheckResponse;
import com.brirorix.instateam.model.CoachDetail;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ContactMembers;
import com.brirorix.instateam.model.CreateChatGroupResponse;
import com.brirorix.instateam.model.CreateEvent;
import com.brirorix.instateam.model.CreateEventResponse;
import com.brirorix.instateam.model.CreateTeamResponse;
import com.brirorix.instateam.model.CreateVenueResponse;
import com.brirorix.instateam.model.DeleteMemberFromTeamResponse;
import com.brirorix.instateam.model.MatchTypeResponse;
import com.brirorix.instateam.model.OrganizationNamesResponse;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.model.PersonStatusResponse;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.ScheduleRuleResponse;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.TeamInformation;
import com.brirorix.instateam.model.TeamJoinResponse;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.model.TeamTypeResponse;
import com.brirorix.instateam.model.UnlinkedPlayerListResponse;
import com.brirorix.instateam.model.UserProfileResponse;
import com.brirorix.instateam.model.post.PostComment;
import com.brirorix.instateam.ui.BaseActivity;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public class RequestManager {

    private ContactApi contactApi;
    private SettingsService settingsService;
    private Retrofit retrofit;
    private ConversationDeleteApi conversationDeleteApi;
    private MemberDetailService memberDetailService;
    private ScheduleAttendanceApi scheduleAttendanceApi;
    private ChatGroupCreateApi chatGroupCreateApi;
    private PasswordApi passwordApi;
    private TeamTagService teamTagService;
    private AccountCreateApi accountCreateApi;
    private AccountLoginService accountLoginService;
    private PaymentService paymentService;
    private ResetPasswordService resetPasswordService;
    private PaymentProfileService paymentProfileService;
    private FeedbackService feedbackService;
    private DocumentService documentService;
    private FeedService feedService;
    private ReminderService reminderService;
    private TeamInviteService teamInviteService;
    private FeedbackService2 feedbackService2;
    private ScheduleCreateApi scheduleCreateApi;
    private SearchPlayerApi searchPlayerApi;
    private ForgotPasswordService forgotPasswordService;
    private CreateVenueService createVenueService;
    private LeaderBoardService leaderBoardService;

    /**
     * Every path here starts with "/", so Retrofit resolves it against the host root and drops any
     * path segment in the base URL.
     */
    public interface AppConfigApi {
        @GET("/config")
        Call<AppPropertyResponse> getConfig();
    }

    public interface AccountLoginService {
        /**
         * A null key or value in the map makes Retrofit throw when the request is built.
         */
        @FormUrlEncoded()
        @POST("/account/login")
        Call<UserProfileResponse> login(@FieldMap Map<String, String> map);
    }

    public interface AccountCreateApi {
        @FormUrlEncoded()
        @POST("/account/create")
        Call<UserProfileResponse> createAccount(@FieldMap Map<String, String> map);
    }

    public interface AccountEmailApi {
        /**
         * The email travels in the query string; this POST sends no body.
         */
        @POST("/account/update/email")
        Call<CommonResponse> updateEmail(@Query("email") String map);
    }

    public interface AppUpdatesApi {
        @GET("/message/app/updates")
        Call<AppVersionCheckResponse> getAppUpdates();
    }

    public interface CardService {
        @GET("/team/schedule/list/v2")
        Call<ScheduleListResponse> listSchedules(@QueryMap HashMap<String, String> map);

        @FormUrlEncoded()
        @POST("/team/schedule/checkin")
        Call<CommonResponse> checkIn(@FieldMap HashMap<String, String> map);
    }

    public interface FeedbackService {
        @GET("/team/view/v2")
        Call<TeamDetailResponse> viewTeam(@Query("teamId") String teamId, @Query("code") String code);
    }

    public interface PaymentProfileService {
        @GET("/team/search")
        Call<TeamListResponse> searchTeams(@QueryMap Map<String, String> params);
    }

    public interface PaymentService {
        @FormUrlEncoded()
        @POST("/team/create")
        Call<CreateTeamResponse> createTeam(@FieldMap HashMap<String, String> map);

        /**
         * Same endpoint as createTeam, but multipart so images can be attached. A null part is
         * left out of the request.
         */
        @Multipart
        @POST("/team/create")
        Call<CreateTeamResponse> createTeamMultipart(@PartMap Map<String, String> map,
                                                     @Part MultipartBody.Part logo, @Part MultipartBody.Part teamImage);

        @FormUrlEncoded()
        @POST("/team/update")
        Call<CommonResponse> updateTeam(@FieldMap HashMap<String, String> map);

        @Multipart
        @POST("/team/update")
        Call<CommonResponse> updateTeamMultipart(@PartMap Map<String, String> map,
                                                 @Part MultipartBody.Part teamImage);

        @FormUrlEncoded()
        @POST("/team/inactivate")
        Call<CommonResponse> inactivateTeam(@Field("teamId") String teamId);
    }

    public interface FeedService {
        @GET("/team/list")
        Call<TeamListResponse> listTeams();

        @GET("/team/create/info")
        Call<TeamInformation> getCreateInfo();

        @FormUrlEncoded()
        @POST("/team/media/update")
        Call<CommonResponse> updateMedia(@FieldMap HashMap<String, String> map);

        @FormUrlEncoded()
        @POST("/team/media/add")
        Call<CommonResponse> addMedia(@FieldMap HashMap<String, String> map);

        /**
         * The first argument is sent as teamId and the second as memberId.
         */
        @GET("/member/delete/team/list")
        Call<DeleteMemberFromTeamResponse> deleteMemberFromTeam(@Query("teamId") String entityId, @Query("memberId") String entityType);

        @GET("/team/types")
        Call<TeamTypeResponse> getTeamTypes();

        /**
         * Path values are URL-encoded, and a null value makes Retrofit throw instead of building
         * the URL.
         */
        @GET("/team/{entityType}/{entityId}/abuse/members")
        Call<PersonStatusResponse> getAbuseMembers(@Path("entityType") String entityType, @Path("entityId") String entityId);

        @GET("/team/{entityType}/{entityId}/like/members")
        Call<PersonStatusResponse> getLikeMembers(@Path("entityType") String entityType, @Path("entityId") String entityId);

        /**
         * The single argument is sent as clubName.
         */
        @GET("/team/search/clubnames")
        Call<OrganizationNamesResponse> searchClubNames(@Query("clubName") String entityType);

        @POST("/team/{entityType}/{entityId}/abuse")
        Call<CommonResponse> reportAbuse(@Path("entityType") String entityType, @Path("entityId") String entityId);

        @DELETE("/team/comment/{commentId}")
        Call<CommonResponse> deleteComment(@Path("commentId") String commentId);

        @POST("/team/{entityType}/{entityId}/comment")
        Call<CommonResponse> comment(@Path("entityType") String entityType, @Path("entityId") String entityId, @Body PostComment postComment);

        @POST("/team/{entityType}/{entityId}/like")
        Call<CommonResponse> like(@Path("entityType") String entityType, @Path("entityId") String entityId);

        /**
         * Same path as like; only the HTTP method tells the server to remove the like.
         */
        @DELETE("/team/{entityType}/{entityId}/like")
        Call<CommonResponse> unlike(@Path("entityType") String entityType, @Path("entityId") String entityId);
    }

    public interface ReminderService {
        @GET("/team/unlink/players")
        Call<UnlinkedPlayerListResponse> listUnlinkedPlayers(@QueryMap HashMap<String, String> params);
    }

    public interface DocumentService {
        @Multipart
        @POST("/team/join")
        Call<TeamJoinResponse> joinTeamMultipart(@PartMap Map<String, String> map, @Part MultipartBody.Part file);

        @FormUrlEncoded
        @POST("/team/join")
        Call<TeamJoinResponse> joinTeam(@FieldMap Map<String, String> params);
    }

    public interface ScheduleCreateApi {
        @Multipart
        @POST("/team/schedule/create")
        Call<CreateEventResponse> createSchedule(@PartMap Map<String, String> map, @Part MultipartBody.Part bodyPart);

        /**
         * Overload of the multipart createSchedule. Here the whole event is sent as the converted
         * request body.
         */
        @POST("/team/schedule/create")
        Call<CreateEventResponse> createSchedule(@Body CreateEvent createEvent);
    }

    public interface ScheduleTypeApi {
        @FormUrlEncoded()
        @POST("/team/schedule/type/delete")
        Call<CommonResponse> deleteScheduleType(@Field("teamId") String teamId, @Field("customType") String customType);
    }

    public interface ScheduleCancelApi {
        @FormUrlEncoded()
        @POST("/team/schedule/cancel")
        Call<CommonResponse> cancelSchedule(@Field("scheduleId") String teamId);
    }

    public interface ScheduleRuleApi {
        @FormUrlEncoded()
        @POST("/team/schedule/rule/check")
        Call<ScheduleRuleResponse> checkScheduleRule(@Field("teamIds") String teamId,
                                                     @Field("eventType") String eventType,
                                                     @Field("opponentTeamName") String opponentTeamName);
    }

    public interface CreateVenueService {
        @FormUrlEncoded()
        @POST("/venue/create")
        Call<CreateVenueResponse> createVenue(@FieldMap Map<String, String> params);
    }

    public interface TeamMembersAddApi {
        @FormUrlEncoded()
        @POST("/team/members/add/team")
        Call<CommonResponse> addTeamMembers(@FieldMap Map<String, String> params);
    }

    public interface OtherAddApi {
        @FormUrlEncoded()
        @POST("/team/other/add")
        Call<CommonResponse> addOther(@FieldMap Map<String, String> params);
    }

    public interface CoachUpdateApi {
        @Multipart
        @POST("/team/coach/update")
        Call<CommonResponse> updateCoachWithImage(@PartMap Map<String, String> params, @Part MultipartBody.Part bodyPart1, @Part MultipartBody.Part bodyPart2);

        @POST("/team/coach/update")
        Call<CommonResponse> updateCoach(@Body CoachDetail coachDetail);
    }

    public interface ParentAddApi {
        @Multipart
        @POST("/team/parent/add")
        Call<CommonResponse> addParentWithFiles(@PartMap Map<String, String> params, @Part MultipartBody.Part bodyPart1, @Part MultipartBody.Part bodyPart2);

        @POST("/team/parent/add")
        Call<CommonResponse> addParent(@Body ParentDetail parentDetail);
    }

    public interface ChatGroupCreateApi {
        @Multipart
        @POST("/message/group/create")
        Call<CreateChatGroupResponse> createGroupWithImage(@PartMap HashMap<String, String> map, @Part MultipartBody.Part image);

        @FormUrlEncoded
        @POST("/message/group/create")
        Call<CreateChatGroupResponse> createGroup(@FieldMap HashMap<String, String> map);
    }

    public interface FeedbackService2 {
        @GET("/team/schedule/types")
        Call<MatchTypeResponse> listScheduleTypes(@Query("teamId") String teamId);
    }

    public interface GroupExitApi {
        @FormUrlEncoded()
        @POST("/message/group/exit")
        Call<CommonResponse> exitGroup(@Field("groupId") String groupId);
    }

    public interface AddPlayersApi {
        @POST("/team/players/add")
        Call<CommonResponse> addPlayers(@Body ContactMembers members);
    }

    // Sends and receives String bodies as plain text
    private class PlainTextConverterFactory extends Converter.Factory {

        private final MediaType mediaType = MediaType.d("text/plain");

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
            // Only String is handled here. Returning null lets Retrofit try the next registered
            // factory for any other type.
            if (String.class.equals(type)) {
                Converter<String, RequestBody> converter =
                        new Converter<String, RequestBody>() {
                            @Override
                            public RequestBody convert(String value) throws IOException {
                                return RequestBody.create(mediaType, value);
                            }
                        };
                return converter;
            }
            return null;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Same rule as for requests: other response types fall through to later factories.
            if (String.class.equals(type)) {
                Converter<ResponseBody, String> converter =
                        new Converter<ResponseBody, String>() {
                            @Override
                            public String convert(ResponseBody value) throws IOException {
                                // string() reads the entire body into memory and closes it.
                                return value.string();
                            }
                        };
                return converter;
            }
            return null;
        }
    }

    /**
     * Passes each JSON object this adapter reads to the current screen's applyServerSettings, then
     * deserializes it as usual.
     */
    private class ActivityCallbackAdapterFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // The delegate skips this factory. Asking gson.getAdapter for the same type here would
            // return this wrapper again and loop back into read.
            final TypeAdapter<T> delegateAdapter = gson.getDelegateAdapter(this, typeToken);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // Wrapped with nullSafe, so a JSON null yields null without calling read, and a null
            // value is written as JSON null.
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T src) throws IOException {
                    // Writing is passed straight through; only reads are intercepted.
                    delegateAdapter.write(out, src);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole value is read as a tree first because the stream can be read only
                    // once. The tree can then be inspected and still deserialized.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // Intercept the JsonElement
                    if (jsonElement.isJsonObject()) {
                        final JsonObject jsonObject = jsonElement.getAsJsonObject();
                        // With no current activity, the settings in this object are dropped and
                        // parsing goes on normally.
                        Activity activity = BaseActivity.currentActivity;
                        if (activity != null) {
                            // applyServerSettings runs later on the UI thread, possibly after this
                            // read has already returned.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-read on the UI thread because the activity may have
                                    // changed or been cleared between posting and running.
                                    BaseActivity currentActivity = BaseActivity.currentActivity;
                                    if (currentActivity != null)
                                        currentActivity.applyServerSettings(jsonObject);
                                }
                            });
                        }
                    }
                    // This runs whether or not the hook fired, so the parsed result never depends
                    // on applyServerSettings.
                    return delegateAdapter.fromJsonTree(jsonElement);
                }
            }.nullSafe();
        }
    }

}
