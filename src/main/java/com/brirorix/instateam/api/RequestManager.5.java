package com.brirorix.instateam.api;

import com.brirorix.instateam.model.AddSaleItemRequest;
import com.brirorix.instateam.model.AppPropertyResponse;
import com.brirorix.instateam.model.AppVersionCheckResponse;
import com.brirorix.instateam.model.BlockedMembersResponse;
import com.brirorix.instateam.model.CheckInRequest;
import com.brirorix.instateam.model.CommentListResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ContactMembers;
import com.brirorix.instateam.model.CreateChatGroupResponse;
import com.brirorix.instateam.model.CreateEvent;
import com.brirorix.instateam.model.CreateEventResponse;
import com.brirorix.instateam.model.CreateVenueResponse;
import com.brirorix.instateam.model.DeleteMessagesRequest;
import com.brirorix.instateam.model.DonateRequestModel;
import com.brirorix.instateam.model.DonationFeeResponse;
import com.brirorix.instateam.model.DonationPaySuccessResponse;
import com.brirorix.instateam.model.Fundraiser;
import com.brirorix.instateam.model.FundraiserCreateResponse;
import com.brirorix.instateam.model.FundraiserDocsRequest;
import com.brirorix.instateam.model.FundraiserGetResponse;
import com.brirorix.instateam.model.FundraiserImagesRequest;
import com.brirorix.instateam.model.FundraiserListResponse;
import com.brirorix.instateam.model.ItemCategoryResponse;
import com.brirorix.instateam.model.ItemPriceDetailResponse;
import com.brirorix.instateam.model.ManagerListResponse;
import com.brirorix.instateam.model.MemberSubscriptionDetailResponse;
import com.brirorix.instateam.model.MemberSubscriptionListResponse;
import com.brirorix.instateam.model.MessageRequest;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.model.PaidMemberListResponse;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.model.PayNowModel;
import com.brirorix.instateam.model.PaymentMethodResponse;
import com.brirorix.instateam.model.PaymentSuccessResponse;
import com.brirorix.instateam.model.PersonStatusResponse;
import com.brirorix.instateam.model.PostDetailResponse;
import com.brirorix.instateam.model.PostEditRequest;
import com.brirorix.instateam.model.PostFilterMembersResponse;
import com.brirorix.instateam.model.RequestManagerHolder;
import com.brirorix.instateam.model.RequestMemberHolder;
import com.brirorix.instateam.model.SaleItemListResponse;
import com.brirorix.instateam.model.SalesPaymentSuccessResponse;
import com.brirorix.instateam.model.ScheduleRuleResponse;
import com.brirorix.instateam.model.SearchMemberResponse;
import com.brirorix.instateam.model.SendTicketRequest;
import com.brirorix.instateam.model.SocialTabListResponse;
import com.brirorix.instateam.model.SubscriptionCreate;
import com.brirorix.instateam.model.SubscriptionDetailResponse;
import com.brirorix.instateam.model.SubscriptionFrequencyListResponse;
import com.brirorix.instateam.model.SubscriptionPaymentReminder;
import com.brirorix.instateam.model.SubscriptionResponse;
import com.brirorix.instateam.model.SupportersListResponse;
import com.brirorix.instateam.model.SurveyDetailResponse;
import com.brirorix.instateam.model.TeamSubscriptionListResponse;
import com.brirorix.instateam.model.TeamSurveyResponse;
import com.brirorix.instateam.model.TentativeInvoiceResponse;
import com.brirorix.instateam.model.TicketBuyFeeResponse;
import com.brirorix.instateam.model.TicketDetailResponse;
import com.brirorix.instateam.model.UserProfileResponse;
import com.brirorix.instateam.model.post.BuyTicketRequestModel;
import com.brirorix.instateam.model.post.RequestPaymentCategory;
import com.brirorix.instateam.model.post.RequestPaymentItemMethod;
import com.brirorix.instateam.model.post.SurveyDetail;
import com.brirorix.instateam.model.post.SurveyQuestionDelete;
import com.brirorix.instateam.model.post.TeamSurvey;
import java.util.HashMap;
import java.util.Map;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Each nested interface describes one group of endpoints. Retrofit builds an implementation from
 * the annotations, so the path strings and parameter annotations are the whole contract with the
 * server.
 */
public class RequestManager {
    private Retrofit retrofitClient;
    private PasswordApi passwordApi;
    private TeamService teamService;
    private AccountLoginService accountLoginService;
    private DocumentService documentService;
    private AccountCreateApi accountCreateApi;
    private OrganizationRepository organizationRepository;
    private ChatGroupDetailApi chatGroupDetailApi;
    private FeedbackService feedbackService;
    private ReminderService reminderService;
    private ChatGroupService chatGroupService;
    private PaymentService paymentService;
    private CardService cardService;
    private AdsService adsService;
    private InterstitialAdsApi interstitialAdsApi;
    private BannerAdService bannerAdService;
    private MarkService markService;
    private ChatGroupMemberUpdateApi chatGroupMemberUpdateApi;
    private ScheduleCreateApi scheduleCreateApi;
    private ScheduleExtService scheduleExtService;
    private CreateVenueService createVenueService;
    private SettingService settingService;

    /**
     * These paths have no leading slash, so Retrofit resolves them against the base URL's own
     * path, which must end in "/". Every other interface here uses a leading slash, which resolves
     * from the host root and drops any path on the base URL. Adding or removing that slash changes
     * which URL is hit.
     */
    public interface TeamSurveyApi {

        @POST("team/survey")
        Call<CommonResponse> createSurvey(@Body TeamSurvey survey);

        @HTTP(method = "DELETE", path = "team/survey/questions", hasBody = true)
        Call<CommonResponse> deleteSurveyQuestions(@Body SurveyQuestionDelete surveyQuestionDelete);

        @GET("team/survey")
        Call<TeamSurveyResponse> getTeamSurveys();

        @GET("team/survey/{teamId}")
        Call<SurveyDetailResponse> getSurveyDetail(@Path("teamId") String teamId);

        @POST("team/survey/flag")
        Call<CommonResponse> flagSurvey(@Body SurveyDetail details);

        @GET("team/survey/response/{surveyId}/{questionId}")
        Call<PersonStatusResponse> getSurveyResponse(@Path("surveyId") String surveyId, @Path("questionId") String questionId);

        @POST("team/survey/update")
        Call<CommonResponse> updateSurvey(@Body SurveyDetail details);
    }

    public interface TeamPaymentMethodApi {
        /**
         * The leading slash makes this resolve from the host root, ignoring any path segment in
         * the base URL.
         */
        @POST("/team/payment/methods/v2")
        Call<PaymentMethodResponse> getPaymentMethods(@Body RequestPaymentItemMethod method);
    }

    public interface SubscriptionItemApi {

        @POST("/team/subscription/item")
        Call<CommonResponse> createSubscriptionItem(@Body SubscriptionCreate subscriptionCreate);

        @PUT("/team/subscription/item/{subscriptionItemId}")
        Call<CommonResponse> updateSubscriptionItem(@Path("subscriptionItemId") String subscriptionItemId,
                                                    @Body SubscriptionCreate subscriptionCreate);

        @GET("/team/{teamId}/subscription/items")
        Call<TeamSubscriptionListResponse> teamSubscriptionItems(@Path("teamId") String teamId);

        @GET("/team/subscription/item/frequency")
        Call<SubscriptionFrequencyListResponse> getFrequencies();

        @GET("/team/subscription/item/{subscriptionItemId}")
        Call<SubscriptionDetailResponse> getSubscriptionItem(@Path("subscriptionItemId") String subscriptionItemId);

        @DELETE("/team/subscription/item/{subscriptionItemId}")
        Call<CommonResponse> deleteSubscriptionItem(@Path("subscriptionItemId") String subscriptionItemId);

        @DELETE("/team/subscription/item/category")
        Call<CommonResponse> deleteSubscriptionCategory(@Query("customCategory") String customCategory);

        /**
         * Retrofit throws if the map holds a null key or a null value. Callers must drop empty
         * filters instead of putting nulls in.
         */
        @GET("/team/member/subscription/items")
        Call<MemberSubscriptionListResponse> memberSubscriptionItems(@QueryMap Map<String, String> query);

        /**
         * The raw map is serialized by whatever converter the Retrofit client was built with. Its
         * keys become the JSON field names.
         */
        @POST("/payment/subscriptionitem/amount/calculate")
        Call<ItemPriceDetailResponse> calculateItemAmount(@Body HashMap<Object, Object> object);

        @POST("/payment/subscriptionitem/pay")
        Call<PaymentSuccessResponse> payNowSubscriptionItem(@Body PayNowModel payNowModel);

        /**
         * The body is a flat string map, so every value must be sent as text.
         */
        @POST("/team/member/subscription/item/{memberSubscriptionItemId}/subscribe")
        Call<CommonResponse> subscribeMemberItem( @Path("memberSubscriptionItemId")String itemId,
                                                         @Body HashMap<String, String> member);

        @DELETE("/team/member/subscription/item/{memberSubscriptionItemId}/subscribe")
        Call<CommonResponse> unsubscribeMemberItem(@Path("memberSubscriptionItemId")String itemId);

        @DELETE("/team/member/subscription/item/{memberSubscriptionItemId}")
        Call<CommonResponse> deleteMemberSubscriptionItem(@Path("memberSubscriptionItemId")String itemId);

        /**
         * The body nests one map inside another, so it serializes as a JSON object whose values
         * are themselves objects.
         */
        @PUT("/team/member/subscription/item/{memberSubscriptionItemId}")
        Call<CommonResponse> updateMemberSubscriptionItem(@Path("memberSubscriptionItemId")String itemId,
                                   @Body HashMap<String, HashMap<String,String>> newCustom);

        @GET("/team/member/subscription/item/{memberSubscriptionItemId}")
        Call<MemberSubscriptionDetailResponse> getMemberSubscriptionItem(@Path("memberSubscriptionItemId")String itemId);

        @POST("/team/subscription/item/reminder")
        Call<CommonResponse> sendPaymentReminder(@Body SubscriptionPaymentReminder reminder);

        @POST("/team/subscription/item/categories")
        Call<ItemCategoryResponse> createItemCategories(@Body RequestPaymentCategory category);

        /**
         * Query values are written with String.valueOf, so an amount of 12.5 goes out as "12.5",
         * but 10000000.0 goes out as "1.0E7". The int and boolean travel as plain text, for
         * example "2" and "true".
         */
        @GET("/payment/amount/calculate")
        Call<ItemPriceDetailResponse> calculatePaymentAmount(@Query("amount") double amount,
                                     @Query("currencyCode") String currencyCode,
                                     @Query("paymentMethod") int paymentMethod,
                                                             @Query("memberProcessingFee") boolean memberProcessingFee);

        @POST("/team/subscription/invoice/tentative")
        Call<TentativeInvoiceResponse> tentativeInvoice(@Body HashMap<String, Object> object);
    }

    public interface SubscriptionApi {
        @GET("/subscription/list")
        Call<SubscriptionResponse> listSubscriptions();

        /**
         * The subscription id is sent as a form field, not in the path.
         */
        @POST("/subscription/unsubscribe")
        @FormUrlEncoded
        Call<CommonResponse> unsubscribe(@Field("subscriptionId") String subscriptionId);

    }

    public interface GroupExitApi {
        @FormUrlEncoded
        @POST("/message/group/exit")
        Call<CommonResponse> exitGroup(@Field("groupId") String groupId);
    }

    public interface FundraiserApi {
        @GET("/team/fundraiser/{fundraiserId}/supporters")
        Call<SupportersListResponse> getSupporters(@Path("fundraiserId") String fundraiserId);

        @DELETE("/team/fundraiser/{fundraiserId}")
        Call<CommonResponse> deleteFundraiser(@Path("fundraiserId") String fundraiserId);

        @POST("/team/fundraiser")
        Call<FundraiserCreateResponse> createFundraiser(@Body Fundraiser fundraiser);

        @POST("/team/fundraiser")
        @Multipart
        Call<FundraiserCreateResponse> createFundraiserWithImage(@PartMap HashMap<String, String> options,
                                                                 @Part MultipartBody.Part imagePart);

        /**
         * Header values are converted with toString. A timestamp of 1500 becomes the header value
         * "1500". A null signature drops that header rather than sending an empty one.
         */
        @PUT("/team/fundraiser/{fundraiserId}")
        Call<CommonResponse> updateFundraiser(@Path("fundraiserId") String fundraiserId,
                                              @Header("timestamp") long timestamp,
                                              @Header("signature") String signature,
                                              @Body Fundraiser fundraiser);

        @GET("/team/fundraiser/{fundraiserId}")
        Call<FundraiserGetResponse> getFundraiser(@Path("fundraiserId") String fundraiserId);

        @FormUrlEncoded
        @POST("/team/fundraiser/{fundraiserId}/report/abuse")
        Call<CommonResponse> reportAbuse(@Path("fundraiserId") String fundraiserId,
                                                      @Field("comment") String comment);

        @FormUrlEncoded
        @POST("/url/custom/check")
        Call<CommonResponse> checkCustomUrl(@Field("url") String customUrl);

        @HTTP(method = "DELETE", path = "/team/fundraiser/{fundraiserId}/document", hasBody = true)
        Call<CommonResponse> deleteFundraiserDocument (@Path("fundraiserId") String fundraiserId,
                                                                    @Body FundraiserDocsRequest fpd);

        /**
         * Same pattern as the document delete above. The request body lists the images to remove
         * from the fundraiser.
         */
        @HTTP(method = "DELETE", path = "/team/fundraiser/{fundraiserId}/image", hasBody = true)
        Call<CommonResponse> deleteFundraiserImage(@Path("fundraiserId") String fundraiserId,
                                                                @Body FundraiserImagesRequest request);

        @POST("/fundraiser/{fundraiserId}/pay")
        Call<DonationPaySuccessResponse> payDonation(@Path("fundraiserId") String fundraiserId,
                              @Body DonateRequestModel donate);

        @GET("/team/fundraiser")
        Call<FundraiserListResponse> listFundraisers(@Query("viewPublic") String viewPublic);

        @POST("/payment/fundraiser/amount/calculate")
        Call<DonationFeeResponse> calculateDonationFee(@Body HashMap feeRequest);
    }

    public interface TeamPostApi {
        /**
         * This follows the same null rule as other query maps: a null key or value fails the call
         * before it is sent.
         */
        @GET("/team/post")
        Call<SocialTabListResponse> getPosts(@QueryMap HashMap<String, String> options);

        @DELETE("/team/post/{postId}")
        Call<CommonResponse> deletePost(@Path("postId") String postId);

        @GET("/team/{entityType}/{entityId}/comments")
        Call<CommentListResponse> getComments(@Path("entityType") String entityType, @Path("entityId") String entityId);

        @GET("/team/mutual/members")
        Call<PostFilterMembersResponse> getMutualMembers();

        @POST("/team/post/{postId}")
        Call<CommonResponse> editPost(@Path("postId")String postId, @Body PostEditRequest request);

        @GET("/team/post/{postId}")
        Call<PostDetailResponse> getPost(@Path("postId") String postId,  @QueryMap HashMap<String, String> options);

        @FormUrlEncoded
        @POST("/team/media/delete/mul")
        Call<CommonResponse> deleteMediaMultiple (@FieldMap Map<String, String> option);
    }

    public interface AccountCreateApi {
        @FormUrlEncoded
        @POST("/account/create")
        Call<UserProfileResponse> createAccount(@FieldMap() Map<String, String> options);
    }

    public interface MarkService {
        @POST("/ticket")
        Call<TicketDetailResponse> getTicket(@Body HashMap<String, String> body);

        @POST("/ticket/checkin")
        Call<CommonResponse> checkIn(@Body CheckInRequest checkInRequest);

        @POST("/ticket/checkin/cancel")
        Call<CommonResponse> cancelCheckIn(@Body CheckInRequest checkInRequest);

        @POST("/ticket/send")
        Call<CommonResponse> sendTicket(@Body SendTicketRequest request);

    }

    public interface PaidMemberService {
        /**
         * The boxed Boolean matters. When checked is null, Retrofit leaves the parameter out of
         * the URL entirely, which differs from sending "false".
         */
        @GET("/schedule/{scheduleId}/paid/members")
        Call<PaidMemberListResponse> getPaidMembers(@Path("scheduleId") String scheduleId,
                                                    @Query("checked") Boolean checked);

        @POST("/schedule/{scheduleId}/paid/member")
        Call<SalesPaymentSuccessResponse> addPaidMember(@Path("scheduleId") String scheduleId,
                                                                            @Body RequestMemberHolder memberHolder);

        @DELETE("/schedule/{scheduleId}/paid/member/{memberId}")
        Call<CommonResponse> deletePaidMember(@Path("scheduleId") String scheduleId,
                                                             @Path("memberId") String memberId);

    }

    public interface SaleItemService {
        /**
         * A primitive boolean is always sent, so this parameter can never be omitted the way a
         * null Boolean can.
         */
        @GET("/schedule/{scheduleId}/sale/items")
        Call<SaleItemListResponse> getSaleItems(@Path("scheduleId") String scheduleId,
                                                                    @Query("active") boolean active);

        @POST("/schedule/{scheduleId}/sale/item")
        Call<CommonResponse> addSaleItem(@Path("scheduleId") String scheduleId,
                                                          @Body AddSaleItemRequest itemRequest);

        @PUT("/schedule/{scheduleId}/sale/item/{itemId}/toggle")
        Call<CommonResponse> toggleSaleItem(@Path("scheduleId") String scheduleId,
                                                             @Path("itemId") String itemId);

        @DELETE("/schedule/{scheduleId}/sale/item/{itemId}")
        Call<CommonResponse> deleteSaleItem(@Path("scheduleId") String scheduleId,
                                                             @Path("itemId") String itemId);
    }

    public interface AttachmentService {
        @GET("/team/schedule/{scheduleId}/managers")
        Call<ManagerListResponse> getManagers(@Path("scheduleId") String scheduleId);

        @POST("/team/schedule/{scheduleId}/manager")
        Call<CommonResponse> addManager(@Path("scheduleId") String scheduleId,
                                                         @Body RequestManagerHolder managerHolder);

        @DELETE("/team/schedule/{scheduleId}/manager/{managerId}")
        Call<CommonResponse> removeManager(@Path("scheduleId") String scheduleId,
                                                            @Path("managerId") String managerId);

    }


    public interface ScheduleTypeApi {
        /**
         * Both fields go in the form body. A null customType is left out of the form rather than
         * sent empty.
         */
        @POST("/team/schedule/type/delete")
        @FormUrlEncoded
        Call<CommonResponse> deleteScheduleType(@Field("teamId") String teamId,
                                                @Field("customType") String customType);

    }

    public interface ConversationApi {
        @POST("/message/conversation/mark/delete")
        Call<CommonResponse> markConversationDeleted(@Query("mcId") String mcId);

    }

    public interface MessageDeleteApi {
        @POST("/message/mark/delete")
        Call<CommonResponse> deleteMessages(@Body DeleteMessagesRequest body);
    }

    public interface MessageBlockService {
        @POST("/account/message/block")
        Call<CommonResponse>blockMember(@Body MessagingBlockRequest messagingBlock);

        @POST("/account/message/unblock")
        Call<CommonResponse>unblockMember(@Body MessagingBlockRequest messagingBlock);

        @GET("/account/message/block")
        Call<BlockedMembersResponse> getBlockedMembers();

    }

    public interface CustomParamsService {
        @POST("/message/email")
        Call<CommonResponse> sendEmail(@Body MessageRequest messageRequest);
    }

    public interface CreateVenueService {
        @POST("/venue/create")
        @FormUrlEncoded
        Call<CreateVenueResponse> createVenue(@FieldMap Map<String, String> data);
    }

    public interface ChatGroupCreateApi {
        @POST("/message/group/create")
        @FormUrlEncoded
        Call<CreateChatGroupResponse> createGroup(@FieldMap HashMap<String, String> data);

        /**
         * This uses the same endpoint as createGroup, sent as multipart so the group image can
         * travel with the fields.
         */
        @POST("/message/group/create")
        @Multipart
        Call<CreateChatGroupResponse>
            createGroupWithImage(@PartMap HashMap<String, String> options,
                             @Part MultipartBody.Part image);
    }

    public interface PasswordApi {
        @POST("/account/changepass")
        @FormUrlEncoded
        Call<CommonResponse>
            changePassword(@Field("oldPassword") String oldPw,
                           @Field("newPassword") String newPw);
    }

    public interface AccountEmailApi {
        /**
         * The new email is sent as a URL query parameter on a POST with an empty body, not as a
         * form field.
         */
        @POST("/account/update/email")
        Call<CommonResponse> updateEmail(@Query("email") String newEmail);
    }

    public interface ParentAddApi {
        @POST("/team/parent/add")
        Call<CommonResponse> addParent(@Body ParentDetail parentDetail);

        /**
         * Both files are unnamed parts, so each MultipartBody.Part must set its own name. A null
         * part is skipped, so either file can be left out.
         */
        @POST("/team/parent/add")
        @Multipart
        Call<CommonResponse>
        addParentWithFiles(@PartMap Map<String, String> options,
                                    @Part MultipartBody.Part userImage,
                                    @Part MultipartBody.Part permissionImage);

    }

    public interface ScheduleCreateApi {
        @POST("/team/schedule/create")
        Call<CreateEventResponse> createSchedule(@Body CreateEvent event);

        /**
         * This is the multipart form of createSchedule, sent to the same path. It is used when an
         * image accompanies the event fields.
         */
        @POST("/team/schedule/create")
        @Multipart
        Call<CreateEventResponse>
        createScheduleWithImage(@PartMap Map<String, String> options,
                                    @Part MultipartBody.Part image);
    }

    public interface ScheduleCancelApi {
        @POST("/team/schedule/cancel")
        @FormUrlEncoded
        Call<CommonResponse> cancelSchedule(@Field("scheduleId") String scheduleId);
    }

    public interface ScheduleRuleApi {
        /**
         * teamIds is a single form field. Several teams must already be joined into one string by
         * the caller.
         */
        @POST("/team/schedule/rule/check")
        @FormUrlEncoded
        Call<ScheduleRuleResponse>
        checkScheduleRule(@Field("teamIds") String teamIds,
                          @Field("eventType") String eventType,
                          @Field("opponentTeamName") String opponentTeamName);
    }

    public interface AppConfigApi {
        @GET("/config")
        Call<AppPropertyResponse> getConfig();
    }

    public interface AppUpdatesApi {
        @GET("/message/app/updates")
        Call<AppVersionCheckResponse> getAppUpdates();
    }

    public interface AddPlayersApi {
        @POST("/team/players/add")
        Call<CommonResponse> addPlayers(@Body ContactMembers contactMembers);
    }

    public interface OtherAddApi {
        @POST("/team/other/add")
        @FormUrlEncoded
        Call<CommonResponse> addOther(@FieldMap Map<String, String> options);
    }

    public interface TicketBuyApi {
        @POST("/payment/schedule/amount/calculate")
        Call<TicketBuyFeeResponse> calculateTicketFee(@Body HashMap options);

        @POST("/schedule/{scheduleId}/member/search")
        Call<SearchMemberResponse> searchMembers(@Path("scheduleId") String scheduleId,
                                                 @Body HashMap filterModel);

        @POST("/schedule/{scheduleId}/ticket/buy")
        Call<PaymentSuccessResponse> buyTicket(@Path("scheduleId") String scheduleId,
                                                        @Body BuyTicketRequestModel buyTicketRequestModel);

    }

}
