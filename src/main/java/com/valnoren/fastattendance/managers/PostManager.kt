/*
 * Wraps the generated PostApi's asynchronous calls for posts, an unseen-books count and private
 * messaging behind one shared instance that caches each result in a mutable field and reports back
 * on the Android main thread. A load method starts a request, stores the result from the callback,
 * then posts the caller's handler through runOnMain; a null error string means success, otherwise
 * the exception's message is passed. A private thread must be loaded before privateMessages turns
 * it into the messages list that sendPrivateMessage then adds to and corrects. The last-seen date
 * is kept in Paper under "lastSeenBooks", read by loadNewBooks and moved forward by
 * updateUnseenNewBooks.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.paperdb.Paper
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.PostApi
import io.swagger.client.model.DateWrapper
import io.swagger.client.model.PostBindingModel
import io.swagger.client.model.PostSearchCrieteria
import io.swagger.client.model.PostSearchResult
import io.swagger.client.model.PostViewModel
import io.swagger.client.model.PrivateMessageViewModel
import io.swagger.client.model.PrivateThreadMessageViewModel
import io.swagger.client.model.PrivateThreadViewModel
import io.swagger.client.model.SendPrivateMessageModel
import io.swagger.client.model.UnseenWrapper
import java.io.File
import org.joda.time.DateTime
import dorlatro.MessageModel
import dorlatro.toMessageModel

class PostManager  private constructor(context: Context){
    /**
     * Instances come through the companion, which builds them with the private constructor from a
     * Context.
     */
    companion object: SingletonHolder<PostManager, Context>(::PostManager);
    /**
     * Bound to the main looper, so every block posted here runs on the UI thread whatever thread
     * the API callback used.
     */
    var mainHandler = Handler(Looper.getMainLooper());
    val postApi: PostApi;
    /**
     * The cached fields below are written on the API callback thread just before the handler is
     * posted, so they are already set when the handler runs.
     */
    var postResult: PostSearchResult? = null;
    var unseenNewBooks: Int? = null;
    var privateThreadMessages: PrivateThreadMessageViewModel? = null;
    var privateThreads: List<PrivateThreadViewModel>? = null;
    /**
     * Kept only to look up AuthUserManager; the !! uses below throw if it is ever set to null.
     */
    var mContext: Context?;
    /**
     * Stays null until privateMessages runs; while null, the safe calls in sendPrivateMessage skip
     * adding and removing, so no placeholder appears.
     */
    var messages: ArrayList<dorlatro.MessageModel>? = null;

    init {
        postApi = PostApi();
        mContext = context;
    }
    /**
     * Handler.post always queues the block, so it runs later even when the caller is already on
     * the main thread.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post{
            handler();
        }
    }

    /**
     * Asks the server how many books are newer than the stored last-seen date and caches the count
     * in unseenNewBooks.
     */
    fun loadNewBooks(handler: (String?) -> Unit){
        // With nothing stored yet, a fixed early date is used, so a first run counts every book
        // after it.
        val lastSeen = Paper.book().read("lastSeenBooks", DateTime(2000,1,1,1,1))
        val dateWrapper = DateWrapper();
        dateWrapper.lastSeen = lastSeen;
        try {
            postApi.postGetUnseenNewBooksAsync(dateWrapper, object : ApiCallback<UnseenWrapper>{
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: Map<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(e?.message);
                    }
                    return;
                }

                override fun onSuccess(
                    result: UnseenWrapper?,
                    statusCode: Int,
                    responseHeaders: Map<String, MutableList<String>>?
                ) {
                    // A null result or a null count leaves unseenNewBooks null, which
                    // updateUnseenNewBooks treats as zero.
                    unseenNewBooks = result?.numberOfUnseen;
                    runOnMain {
                        handler(null);
                    }
                    return;
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }


            })
        }
        catch (e: Exception){
            // This path runs on the calling thread right away, not through runOnMain.
            handler(e.message);
        }

    }
    /**
     * Elvis binds tighter than the comparison, so this reads as (unseenNewBooks ?: 0) > 0: a count
     * of 3 stores now as the new last-seen date, while null or 0 keeps the old date, so the next
     * loadNewBooks still counts from it.
     */
    fun updateUnseenNewBooks() {
        if (unseenNewBooks ?: 0 > 0) {
            val lastSeen = org.joda.time.DateTime.now();
            Paper.book().write("lastSeenBooks",lastSeen);
        }
    }
    /**
     * Fetches one fixed page of posts into postResult; the handler gets only an error string, and
     * callers read the posts from the field.
     */
    fun loadPosts(handler: (String?) -> Unit)
    {
        val postCrieteria = PostSearchCrieteria();
        // Page 1 with size 100 sorted by createdAt descending, so postResult holds at most the
        // newest 100 posts and nothing past them is ever requested.
        postCrieteria.pageNumber = 1;
        postCrieteria.pageSize = 100;
        postCrieteria.sortBy = "createdAt-desc"
        try {
            postApi.postSearchPostsAsync(postCrieteria, object : ApiCallback<PostSearchResult>{
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: Map<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(e?.message);
                    }
                    return;
                }

                override fun onSuccess(
                    result: PostSearchResult?,
                    statusCode: Int,
                    responseHeaders: Map<String, MutableList<String>>?
                ) {
                    postResult = result;
                    runOnMain {
                        handler(null);
                    }
                    return;
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }
            })
        }
        catch (e: Exception){
            handler(e.message);
        }
    }

    /**
     * Unlike the load methods, this hands the post straight to the handler and caches nothing.
     */
    fun getPostById(id: Long, handler: (PostViewModel?, String?) -> Unit)
    {
        try {
            postApi.postGetPostByIdAsync(id, object : ApiCallback<PostViewModel>{
                override fun onSuccess(
                    result: PostViewModel?,
                    statusCode: Int,
                    responseHeaders: Map<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(result, null);
                    }
                    return;
                }

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: Map<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(null, e?.message);
                    }
                    return;
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }
            })
        }
        catch (e: Exception){
            handler(null, e.message);
        }
    }

    /**
     * Replaces privateThreads with the server's list, or with null when the result is null.
     */
    fun loadPrivateThreads(handler: (String?) -> Unit) {
        try {
            postApi.postGetCurrentUserPrivateThreadsAsync(object : ApiCallback<List<PrivateThreadViewModel>>{
                override fun onSuccess(
                    result: List<PrivateThreadViewModel>?,
                    statusCode: Int,
                    responseHeaders: Map<String, MutableList<String>>?
                ) {
                    privateThreads = result;
                    runOnMain {
                        handler(null);
                    }
                    return;
                }

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: Map<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(e?.message);
                    }
                    return;
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

            })
        }
        catch (e: Exception)
        {
            handler(e.message);
        }
    }

    /**
     * The image decides the endpoint: with a file, title and body travel alongside it in the
     * upload call; without one they go in a PostBindingModel to the plain add call.
     */
    fun sendPost(image: File?, title: String, body: String, handler: (String?) -> Unit)
    {
        try {
            if(image != null) {
                postApi.postUploadPostAsync(image, title, body, object : ApiCallback<PostViewModel> {
                    override fun onSuccess(
                        result: PostViewModel?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            // The returned post is not cached, so callers must reload posts to see
                            // it.
                            handler(null);
                        }
                        return;
                    }

                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            handler(e?.message);
                        }
                        return;
                    }

                    override fun onUploadProgress(
                        bytesWritten: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {

                    }

                    override fun onDownloadProgress(
                        bytesRead: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {

                    }
                })
            }
            else{
                val model = PostBindingModel();
                model.title = title;
                model.body = body;
                postApi.postAddPostAsync(model, object : ApiCallback<PostViewModel>{
                    override fun onSuccess(
                        result: PostViewModel?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            handler(null);
                        }
                        return;
                    }

                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            handler(e?.message);
                        }
                        return;
                    }

                    override fun onUploadProgress(
                        bytesWritten: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {

                    }

                    override fun onDownloadProgress(
                        bytesRead: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {

                    }
                })
            }
        }
        catch (e: Exception)
        {
            handler(e.message);
        }
    }

    /**
     * Shows the message at once as a local placeholder, then swaps it for the server's copy on
     * success or drops it on failure.
     */
    fun sendPrivateMessage(model: SendPrivateMessageModel, handler: (PrivateMessageViewModel?, String?) -> Unit){
        // A fresh random id per send, so several pending placeholders can each be found again.
        val guid = java.util.UUID.randomUUID().toString();
        // Placeholder shown until the server answers; its outline holds the id used to find it again.
        val placeholder = MessageModel();
        placeholder.isCurrentUser = true;
        // The placeholder carries -1 as its id until the server's copy replaces it.
        placeholder.messageId = -1;
        placeholder.sentDate = DateTime.now();
        // The sender id comes from the current user; it is null when nobody is signed in.
        placeholder.senderId = AuthUserManager.getInstance(mContext!!).currentUser?.userId;
        placeholder.sender = "Me";
        placeholder.content = model.message;
        placeholder.outline = guid
        // Added on the calling thread before the request starts, so the sent text can appear
        // before the server replies.
        messages?.add(placeholder);
        try {
            postApi.postSendPrivateMessageAsync(model, object : ApiCallback<PrivateMessageViewModel>{
                override fun onSuccess(
                    result: PrivateMessageViewModel?,
                    statusCode: Int,
                    responseHeaders: Map<String, List<String>>?
                ) {
                    // The server's reply is converted to the screen's model and flagged as the
                    // current user's, since this device sent it.
                    val newMessage = result?.toMessageModel()!!;
                    newMessage.isCurrentUser = true;
                    // The list is changed on the main thread, where the screen reads it.
                    runOnMain {
                        // The placeholder is found by its outline, not by position: with [a, b,
                        // placeholder, c] the index is 2, so it is removed and the server copy
                        // goes on the end, giving [a, b, c, new]. If it is no longer there (index
                        // -1, for example after privateMessages rebuilt the list), nothing is
                        // removed and the copy is still appended.
                        val placeholderIndex = messages?.indexOfFirst{
                            it.outline == guid;
                        };
                        if(placeholderIndex != null && placeholderIndex >= 0){
                            messages?.removeAt(placeholderIndex);
                        }
                        messages?.add(newMessage);
                        handler(result, null);
                    }
                }

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: Map<String, List<String>>?
                ) {
                    runOnMain {
                        // Removal goes through the list's equality check against the same
                        // placeholder object that was added above.
                        messages?.remove(placeholder)
                        handler(null, e?.message);
                    }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

            })
        }
        catch (e: Exception)
        {
            handler(null, e.message);
        }
    }

    /**
     * Gets the private thread for a post between the two given users, or has the server create
     * one, and caches it in privateThreadMessages.
     */
    fun loadOrCreatePrivateThread(postId: Long, userId1: String, userId2: String, handler: (PrivateThreadMessageViewModel?, String?) -> Unit)
    {
        // There is no try here, so an exception raised while starting the request goes to the
        // caller instead of to the handler.
        postApi.postGetOrCreatePrivateThreadAsync(postId, userId1, userId2, object : ApiCallback<PrivateThreadMessageViewModel>{
            override fun onSuccess(
                result: PrivateThreadMessageViewModel?,
                statusCode: Int,
                responseHeaders: Map<String, List<String>>?
            ) {
                // Shares privateThreadMessages with loadPrivateThreadDetail, so whichever call
                // finishes last decides which thread privateMessages reads.
                privateThreadMessages = result;
                runOnMain {
                    handler(result, null)
                }
            }

            override fun onFailure(
                e: ApiException?,
                statusCode: Int,
                responseHeaders: Map<String, List<String>>?
            ) {
                runOnMain {
                    handler(null, e?.message);
                }
            }

            override fun onUploadProgress(
                bytesWritten: Long,
                contentLength: Long,
                done: Boolean
            ) {

            }

            override fun onDownloadProgress(
                bytesRead: Long,
                contentLength: Long,
                done: Boolean
            ) {

            }
        })
    }

    /**
     * Loads one thread with its messages by id into the same cache as loadOrCreatePrivateThread.
     */
    fun loadPrivateThreadDetail(threadId: Long, handler: (PrivateThreadMessageViewModel?, String?) -> Unit)
    {
        try {
            postApi.postGetPrivateThreadByIdAsync(threadId, object : ApiCallback<PrivateThreadMessageViewModel>{
                override fun onSuccess(
                    result: PrivateThreadMessageViewModel?,
                    statusCode: Int,
                    responseHeaders: Map<String, List<String>>?
                ) {
                    privateThreadMessages = result;
                    runOnMain {
                        handler(result, null);
                    }

                }

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: Map<String, List<String>>?
                ) {
                    runOnMain {
                        handler(null, e?.message);
                    }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

            })
        }
        catch (e: Exception)
        {
            handler(null, e.message);
        }
    }

    /**
     * Rebuilds messages from the cached thread, replacing the whole list, so any placeholders
     * still pending are dropped. A null thread or null message list gives an empty list, not null.
     */
    fun privateMessages(fromUserName: String) {
        // Each server message maps to one model, keeping server order: a thread with 3 messages, 2
        // of them from the signed-in user, yields 3 models with isCurrentUser true on 2.
        messages = ArrayList(privateThreadMessages?.messages?.map {
            val model = MessageModel();
            // Looked up once per message. With no signed-in user the left side is null, so only
            // messages with a null fromUserId count as the user's own.
            model.isCurrentUser = AuthUserManager.getInstance(mContext!!).currentUser?.userId == it.fromUserId;
            model.isSeen = it.isSeen;
            model.messageId = it.id;
            model.sentDate = it.createdAt;
            model.senderId = it.fromUserId;
            // Every model gets the same sender name, including the user's own messages; only
            // isCurrentUser tells them apart.
            model.sender = fromUserName;
            model.content = it.message;
            return@map model;
        } ?: emptyList());
    }
}
