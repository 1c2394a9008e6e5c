/*
 * Holds the chat state in one shared instance built from a Context: the current user's groups, the
 * loaded messages of one group, and a paging cursor for those messages. Each operation starts an
 * asynchronous ChatApi call and reports through a handler that gets null on success or an error
 * message, with server callbacks posted to the main looper. Creating, deleting or updating a group
 * reloads the whole group list before reporting, so the handler reflects that reload. Message
 * paging must start with loadFromStart set to true, because the cursor begins as null and a call
 * with a null cursor does nothing.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.ChatApi
import io.swagger.client.model.ChatGroupViewModel
import io.swagger.client.model.ChatMessageResult
import io.swagger.client.model.ChatMessageViewModel
import io.swagger.client.model.CreateChatGroupModel
import io.swagger.client.model.CreateChatMessageModel
import io.swagger.client.model.UpdateChatGroupModel
import java.util.UUID
import org.joda.time.DateTime
import dorlatro.MessageModel

class ChatManager private constructor(context: Context) {

    /**
     * The constructor is private, so instances come only through the companion, which receives the
     * constructor reference and a Context.
     */
    companion object : SingletonHolder<ChatManager, Context>(::ChatManager)

    /**
     * On success the group list is replaced, not merged, and the handler gets null; on failure it
     * gets the exception message, which may itself be null.
     */
    fun loadChatGroups(handler: (String?) -> Unit) {
        try {
            chatApi.chatGetCurrentUserGroupsAsync(object : ApiCallback<List<ChatGroupViewModel>> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: List<ChatGroupViewModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Assigned on the thread that runs the API callback, before the handler is
                    // posted, so the handler already sees the new list; a null result becomes an
                    // empty list.
                    chatGroups = ArrayList(result.orEmpty())
                    runOnMain { handler(null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (e: Exception) {
            // An exception thrown while starting the call reaches the handler at once on the
            // caller's thread, not through the main looper.
            handler(e.message)
        }
    }

    fun createChatGroup(model: CreateChatGroupModel, handler: (String?) -> Unit) {
        try {
            chatApi.chatCreateChatGroupAsync(model, object : ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // The handler reports the outcome of the reload, so a group created on the
                    // server still yields an error message if the reload fails; the reload's own
                    // handler already runs on main, and posting again only defers it further.
                    loadChatGroups {
                        runOnMain {
                            handler(it)
                        }
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    fun deleteChatGroup(groupId: Long, handler: (String?) -> Unit) {
        try {
            chatApi.chatDeleteChatGroupAsync(groupId, object : ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    loadChatGroups {
                        runOnMain {
                            handler(it)
                        }
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    fun updateChatGroup(model: UpdateChatGroupModel, handler: (String?) -> Unit) {
        try {
            chatApi.chatUpdateGroupAsync(model, object : ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    loadChatGroups {
                        runOnMain {
                            handler(it)
                        }
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Pages are requested 50 at a time, with nextMaxId as the cursor: -1 asks for the first page,
     * and each reply supplies the cursor for the next.
     */
    fun loadChatMessages(groupId: Long, loadFromStart: Boolean, handler: (String?) -> Unit) {
        if (loadFromStart) {
            this.messages = null
            this.nextMaxId = -1
        }

        // A null cursor means the last reply had no further page, or no first load was made; the
        // method then returns without ever calling the handler.
        if (this.nextMaxId == null) return

        try {
            chatApi.chatGetGroupMessagesAsync(groupId, this.nextMaxId, 50, object : ApiCallback<ChatMessageResult> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: ChatMessageResult?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Stored on the callback thread before the list update is posted; a null
                    // nextMaxId in the reply stops further paging.
                    this@ChatManager.nextMaxId = result?.nextMaxId

                    // A fresh load replaces the list, and later pages are appended after the
                    // messages already held. The list is changed on the main thread, where the
                    // screen reads it.
                    runOnMain {
                        if (this@ChatManager.messages == null) {
                            // A null list here means a fresh load, so the converted page becomes
                            // the whole list; otherwise the page is appended after what is already
                            // held.
                            this@ChatManager.messages = ArrayList(messages(result?.messages))
                        } else {
                            this@ChatManager.messages?.addAll(messages(result?.messages)!!)
                        }
                        handler(null)
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Only the local copy whose messageId matches is removed, and only after the server succeeds;
     * if none matches, the list stays as it is and the handler still gets null.
     */
    fun deleteMessage(messageId: Long, handler: (String?) -> Unit) {
        try {
            chatApi.chatDeleteChatMessageAsync(messageId, object : ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        messages?.firstOrNull { messageModel -> messageModel.messageId == messageId }?.let {
                            messages?.remove(it)
                        }
                        handler(null)
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * The handler gets the server id and a null error on success, or a null id and the error
     * message on failure.
     */
    fun sendMessage(model: CreateChatMessageModel, handler: (Long?, String?) -> Unit) {
        // Local placeholder shown until the server confirms; matched later by its outline.
        val message = MessageModel()
        // The id -1 marks the entry as not yet confirmed; the entry is found again by its outline,
        // not by id.
        message.messageId = -1
        message.outline = UUID.randomUUID().toString()
        message.content = model.message
        message.sender = AuthUserManager.getInstance(mContext!!).currentUser?.userId
        message.senderId = AuthUserManager.getInstance(mContext!!).currentUser?.userId
        message.isCurrentUser = true
        message.sentDate = DateTime.now()
        // This second random value replaces the first, and it is the one the success path matches
        // against.
        message.outline = UUID.randomUUID().toString()
        // Added on the caller's thread and only when a message list is already loaded; with no
        // list there is no placeholder.
        this@ChatManager.messages?.add(message)
        try {
            chatApi.chatSendGroupMessageAsync(model, object : ApiCallback<ChatMessageViewModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        // Removed by reference, so it is the exact placeholder object that is
                        // taken out.
                        this@ChatManager.messages?.remove(message)
                        handler(null, e?.message)
                    }
                }

                override fun onSuccess(result: ChatMessageViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Built from the server reply, with the sender's display name rather than the
                    // id used in the placeholder.
                    val newMessage = MessageModel()
                    newMessage.messageId = result?.id
                    newMessage.content = result?.message
                    newMessage.sender = result?.userDisplayName
                    newMessage.senderId = result?.userId
                    newMessage.isCurrentUser = true
                    newMessage.sentDate = result?.createdAt
                    newMessage.isSeen = true
                    runOnMain {
                        // indexOfFirst gives -1 when the placeholder is gone, for example after a
                        // fresh load replaced the list, and takeIf stops removeAt from receiving
                        // that -1.
                        this@ChatManager.messages?.indexOfFirst { messageModel -> messageModel.outline == message.outline }?.takeIf { it >= 0 }?.let {
                            this@ChatManager.messages?.removeAt(it)
                        }
                        // The confirmed message goes to index 0, whereas the placeholder was
                        // appended at the end.
                        this@ChatManager.messages?.add(0, newMessage)
                        handler(result?.id, null)
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (e: Exception) {
            // A failure to start the call reaches the handler directly on the calling thread.
            handler(null, e.message)
        }
    }

    /**
     * Always posts, so even a call made on the main thread runs later rather than inline.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post { handler() }
    }

    /**
     * Converts server messages into display models, returning null for null input; every converted
     * message is marked as seen.
     */
    fun messages(chatMessages: List<ChatMessageViewModel>?): List<MessageModel>? {

        // With no signed-in user the id is an empty string, which is then compared with each
        // message's userId.
        val userId = AuthUserManager.getInstance(mContext!!).currentUser?.userId ?: ""
        return chatMessages?.map { mes ->
            MessageModel().also { messageModel ->
                messageModel.isCurrentUser = if (userId.equals(mes.userId)) true else false
                messageModel.isSeen = true
                messageModel.content = mes.message
                messageModel.messageId = mes.id
                messageModel.senderId = mes.userId
                messageModel.sentDate = mes.createdAt
                messageModel.sender = mes.userDisplayName
            }
        }
    }

    /**
     * Bound to the main looper, so every runOnMain block runs on the UI thread in the order it was
     * posted.
     */
    var mainHandler = Handler(Looper.getMainLooper())
    var chatApi = ChatApi()
    var chatGroups: ArrayList<ChatGroupViewModel>? = null
    /**
     * Null until the first page arrives, and reset to null by a fresh load; the server-driven
     * changes to it are made on the main thread.
     */
    var messages: ArrayList<MessageModel>? = null
    var mContext: Context? = context
    /**
     * Starts as null, so paging does nothing until a load with loadFromStart sets it to -1.
     */
    var nextMaxId: Long? = null
    var hasMore: Boolean = true
}
