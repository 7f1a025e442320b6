/*
 * Declares the chat server's HTTP endpoints for Retrofit, which generates the implementation;
 * RetrofitClient.api builds it and the repositories call it. Each method is a suspend call wrapped
 * in Response, so a refused request returns normally and the caller checks isSuccessful and the
 * error body, while a network failure still throws. Paths are relative and are resolved against
 * the base address, which must end in a slash.
 */
package com.pelrofen.mars.data.api

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/** The chat server's REST API. Every call but the sign-in ones takes "Bearer <token>". */
interface MarsApiService {
    /**
     * First sign-in step for a phone number; the reply is only the generic BaseResponse.
     */
    @POST("auth/request-code")
    suspend fun requestAuthCode(@Body request: PhoneRequest): Response<BaseResponse>

    /**
     * Either this or verifyAuthPhrase completes sign-in, and both return the same VerifyResponse
     * shape.
     */
    @POST("auth/verify")
    suspend fun verifyAuthCode(@Body request: VerifyRequest): Response<VerifyResponse>

    @POST("auth/verify-phrase")
    suspend fun verifyAuthPhrase(@Body request: VerifyPhraseRequest): Response<VerifyResponse>

    @GET("users/me")
    suspend fun getMyProfile(@Header("Authorization") auth: String): Response<ProfileDto>

    @POST("users/setup")
    suspend fun setupProfile(@Header("Authorization") auth: String, @Body request: SetupProfileRequest): Response<BaseResponse>

    @PATCH("users/me")
    suspend fun updateProfile(@Header("Authorization") auth: String, @Body request: UpdateProfileRequest): Response<BaseResponse>

    @DELETE("users/me")
    suspend fun deleteAccount(@Header("Authorization") auth: String): Response<BaseResponse>

    /**
     * A multipart request: the caller builds the single file part, including its form name and
     * media type.
     */
    @Multipart
    @POST("users/avatar")
    suspend fun uploadAvatar(@Header("Authorization") auth: String, @Part file: MultipartBody.Part): Response<UploadAvatarResponse>

    /**
     * Sends the phone numbers in one request and gets the matching registered users back as a
     * list.
     */
    @POST("users/find")
    suspend fun findUsersByPhones(@Header("Authorization") auth: String, @Body request: FindUsersRequest): Response<List<UserDto>>

    @POST("users/fcm-token")
    suspend fun updateFcmToken(@Header("Authorization") auth: String, @Body request: FcmTokenRequest): Response<BaseResponse>

    @GET("chats")
    suspend fun getMyChats(@Header("Authorization") auth: String): Response<List<ChatDto>>

    @POST("chats/private")
    suspend fun createChat(@Header("Authorization") auth: String, @Body request: CreateChatRequest): Response<CreateChatResponse>

    /**
     * The chat id is placed into the path; ChatRepository removes its local row only after this
     * call succeeds.
     */
    @DELETE("chats/{chatId}")
    suspend fun deleteChat(@Header("Authorization") auth: String, @Path("chatId") chatId: String): Response<BaseResponse>

    /**
     * Unlike deleteChat, the chat id travels in the JSON body as a ChatIdRequest, not in the path.
     */
    @POST("chats/clear")
    suspend fun clearChatHistory(@Header("Authorization") auth: String, @Body request: ChatIdRequest): Response<BaseResponse>

    @POST("chats/{chatId}/read")
    suspend fun markChatAsRead(@Header("Authorization") auth: String, @Path("chatId") chatId: String): Response<BaseResponse>

    @GET("chats/{chatId}/messages")
    suspend fun getMessages(@Header("Authorization") auth: String, @Path("chatId") chatId: String): Response<List<MessageDto>>

    @POST("messages")
    suspend fun sendMessage(@Header("Authorization") auth: String, @Body request: SendMessageRequest): Response<SendMessageResponse>

    @POST("messages/fallback")
    suspend fun sendFallbackMessage(@Header("Authorization") auth: String, @Body request: FallbackMessageRequest): Response<FallbackResponse>

    @POST("messages/edit")
    suspend fun editMessage(@Header("Authorization") auth: String, @Body request: EditMessageRequest): Response<BaseResponse>

    /**
     * The message id goes in the body under the key message_id, as MessageIdRequest declares.
     */
    @POST("messages/delete")
    suspend fun deleteMessage(@Header("Authorization") auth: String, @Body request: MessageIdRequest): Response<BaseResponse>

    @POST("messages/react")
    suspend fun sendReaction(@Header("Authorization") auth: String, @Body request: ReactionRequest): Response<BaseResponse>

    /**
     * Reuses UploadAvatarResponse as its reply type, so a media upload returns the same shape as
     * an avatar upload.
     */
    @Multipart
    @POST("media/upload")
    suspend fun uploadMedia(@Header("Authorization") auth: String, @Part file: MultipartBody.Part): Response<UploadAvatarResponse>
}
