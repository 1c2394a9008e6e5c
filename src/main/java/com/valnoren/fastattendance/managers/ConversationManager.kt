/*
 * Keeps an in-memory list of conversations and the messages of one open conversation in step with
 * the message service, through one shared instance built from a Context. Each call starts an async
 * MessageApi request and reports back through a handler that gets null on success or an error
 * message. Network callbacks pass through runOnMain before the handler runs. Loaded conversations
 * go through messages(), which stores the raw view model and maps its entries to MessageModel
 * objects. sendMessage shows a placeholder at once and swaps it for the server copy on success.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.MessageApi
import io.swagger.client.model.ConversationMessagesViewModel
import io.swagger.client.model.ConversationViewModel
import io.swagger.client.model.MessageViewModel
import io.swagger.client.model.SendMessageModel
import org.joda.time.DateTime
import dorlatro.MessageModel
import dorlatro.toMessageModel
import java.util.UUID

/**
 * mContext is nullable; the methods that need it throw NullPointerException when it is null.
 */
class ConversationManager private constructor(var mContext: Context?) {
    companion object : SingletonHolder<ConversationManager, Context>(::ConversationManager)

    /**
     * Stays null until the first successful loadConversations; while it is null,
     * deleteConversation and updateConversationSeen change nothing.
     */
    var conversations: ArrayList<ConversationViewModel>? = null
    /**
     * Holds the messages of the conversation loaded last, sorted by messageId, and is replaced on
     * every load; sendMessage appends without sorting again.
     */
    var messages: ArrayList<MessageModel>? = null

    /**
     * Set by every call to messages(), including with a null result.
     */
    var conversationMessagesViewModel: ConversationMessagesViewModel? = null

    var mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posts to the main looper even when already on the main thread, so the block always runs
     * later, never inline.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post(handler)
    }

    val messageApi = MessageApi()

    /**
     * A null result becomes an empty list. A failure whose exception is null or has no message
     * also passes null to the handler.
     */
    fun loadConversations(handler: (String?) -> Unit) {
        try {
            messageApi.messageGetCurrentUserConversationsAsync(object :  ApiCallback<List<ConversationViewModel>> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: List<ConversationViewModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Assigned on the callback thread before the handler is posted, so the handler
                    // always sees the new list.
                    conversations = ArrayList(result.orEmpty())
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch(ex: Exception) {
            // Errors thrown while starting the request reach the handler on the caller's thread,
            // not through runOnMain.
            handler(ex.message)
        }
    }

    /**
     * On success replaces messages with the mapped, sorted entries of the requested conversation.
     */
    fun loadConversationMessages(conversationId: Long, handler: (String?) -> Unit) {
        try {
            messageApi.messageGetConversationByIdAsync(conversationId, object : ApiCallback<ConversationMessagesViewModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: ConversationMessagesViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    messages = ArrayList(messages(result))
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch(ex: Exception) {
            handler(ex.message)
        }
    }

    /**
     * Handles results the same way as loadConversationMessages, but asks the server for the
     * conversation of two users in a course, creating it if needed.
     */
    fun loadOrCreateConversationMessages(courseId: Long, userId1: String, userId2: String, handler: (String?) -> Unit) {
        try {
            messageApi.messageGetOrCreateConversationAsync(courseId, userId1, userId2,object :  ApiCallback<ConversationMessagesViewModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: ConversationMessagesViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    messages = ArrayList(messages(result))
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch(ex: Exception) {
            handler(ex.message)
        }
    }

    /**
     * The local copy is pruned only after the server confirms. Every cached entry with that
     * messageId is removed, on the main thread.
     */
    fun deleteMessage(messageId: Long, handler: (String?) -> Unit) {
        try {
            messageApi.messageDeleteMessageAsync(messageId,object :  ApiCallback<Int> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: Int?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        messages?.removeAll { it.messageId == messageId }
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch(ex: Exception) {
            handler(ex.message)
        }
    }

    /**
     * Removes every cached conversation with that id once the server confirms; nothing changes
     * locally on failure.
     */
    fun deleteConversation(conversationId: Long, handler: (String?) -> Unit) {
        try {
            messageApi.messageDeleteConversationAsync(conversationId, object :  ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        conversations?.removeAll { it.id == conversationId }
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch(ex: Exception) {
            handler(ex.message)
        }
    }

    fun sendMessage(model: SendMessageModel, handler: (String?) -> Unit) {
        // Placeholder message shown until the server confirms it; the random outline identifies it later
        val msg = MessageViewModel()
        // The placeholder has no server id yet, so it is found later by outline, not by id.
        msg.id = -1L
        msg.outline = UUID.randomUUID().toString()
        msg.content = model.message
        // Read before the request starts, so a null mContext throws to the caller instead of
        // reaching the handler.
        msg.fromUserId = AuthUserManager.getInstance(mContext ?: throw NullPointerException()).currentUser?.userId
        msg.createdAt = DateTime.now()
        msg.updatedAt = DateTime.now()
        val sendMsg = msg.toMessageModel()
        sendMsg.isCurrentUser = true
        // Added on the caller's thread before the request, so the UI can show the message at once;
        // nothing is added while messages is null.
        messages?.add(sendMsg)
        try {
            messageApi.messageSendTextMessageAsync(model, object :  ApiCallback<MessageViewModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        // Removes this same placeholder object, so the list looks as it did before
                        // the send.
                        messages?.remove(sendMsg)
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: MessageViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // A null result throws here on the callback thread, before anything is posted,
                    // so the handler is not called.
                    val msgModel = result?.toMessageModel() ?: throw NullPointerException()
                    msgModel.isCurrentUser = true
                    runOnMain {
                        // Replace the placeholder with the message returned by the server; a reload
                        // may have dropped the placeholder already.
                        messages?.removeAll { it.outline == msg.outline }
                        messages?.add(msgModel)
                        handler(null)
                    }
                    // Refreshes the conversation list in the background; its result is ignored. It
                    // is started after the post above, so it may begin before that block runs.
                    loadConversations {}
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch (ex: Exception) {
            handler(ex.message)
        }
    }

    /**
     * Changes only the cached conversation and makes no server call. The broadcast is sent even
     * when no conversation has that id or conversations is null.
     */
    fun updateConversationSeen(conversationId: Long) {
        val conv = conversations?.firstOrNull { it.id == conversationId }

        conv?.isSeen = true
        conv?.numberUnseenMessages = 0

        val intent = Intent("conversations-updated")
        // Receivers registered with LocalBroadcastManager for "conversations-updated" get this
        // in-process intent.
        LocalBroadcastManager.getInstance(mContext ?: throw NullPointerException()).sendBroadcast(intent)
    }

    /**
     * Picks as the other user the first participant whose userId differs from the current user's.
     * Every message gets that user's name as sender, including the current user's own messages.
     * For example, with users [me, B], a message from me gets isCurrentUser true and sender B's
     * name.
     */
    fun messages(conversationMessages: ConversationMessagesViewModel?): List<MessageModel>? {
        conversationMessagesViewModel = conversationMessages
        val currentUser = AuthUserManager.getInstance(mContext ?: throw NullPointerException()).currentUser
        // With no signed-in user the id is empty, so isCurrentUser is true only for messages whose
        // fromUserId is also empty.
        var currentUserId = currentUser?.userId ?: ""
        val otherUser = conversationMessages
            ?.users
            ?.firstOrNull { it.userId != currentUser?.userId }
        return conversationMessages
            ?.messages
            ?.map {
                val msg = MessageModel()
                msg.isCurrentUser = currentUserId == it.fromUserId
                msg.isSeen = it.isSeen
                msg.content = it.content
                msg.messageId = it.id
                msg.senderId = it.fromUserId
                msg.sentDate = it.createdAt
                msg.sender = otherUser?.name
                msg.outline = it.outline
                return@map msg
            }
            ?.sortedBy { it.messageId }
    }
}
