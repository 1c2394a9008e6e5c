/*
 * Keeps one shared manager around the generated EventApi client, which loads events, unseen-event
 * counts and private message threads from the server. Each load method starts an asynchronous
 * call. On success it stores the result in one of the public fields below, then posts the caller's
 * handler to the main thread, so the handler can read that field. For private chat, a thread is
 * first loaded by loadOrCreatePrivateThread or loadPrivateThreadDetail into privateThreadMessages.
 * privateMessages then turns it into the messages list, and sendPrivateMessage adds to that list
 * while a send is in flight. Exceptions thrown while starting a call go to the handler on the
 * caller's own thread, not through the main thread.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.paperdb.Paper
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.EventApi
import io.swagger.client.model.DateWrapper
import io.swagger.client.model.EventBindingModel
import io.swagger.client.model.EventPrivateMessageViewModel
import io.swagger.client.model.EventPrivateThreadMessageViewModel
import io.swagger.client.model.EventPrivateThreadViewModel
import io.swagger.client.model.EventSearchCrieteria
import io.swagger.client.model.EventSearchResult
import io.swagger.client.model.EventViewModel
import io.swagger.client.model.SendEventPrivateMessageModel
import io.swagger.client.model.UnseenWrapper
import java.io.File
import java.util.UUID
import org.joda.time.DateTime
import dorlatro.MessageModel
import dorlatro.toMessageModel

class EventManager private constructor(context: Context) {

    /**
     * Last result of loadEvents; stays null until a search succeeds, and is also null if the
     * server returned no body.
     */
    var eventResult: EventSearchResult? = null
    /**
     * Thread last fetched by either loadOrCreatePrivateThread or loadPrivateThreadDetail,
     * whichever finished last; privateMessages reads it.
     */
    var privateThreadMessages: EventPrivateThreadMessageViewModel? = null
    /**
     * Filled only by loadPrivateThreads on success.
     */
    var privateThreads: List<EventPrivateThreadViewModel>? = null
    /**
     * Null until privateMessages runs; until then, the add and remove calls in sendPrivateMessage
     * do nothing because they use safe calls.
     */
    var messages: ArrayList<MessageModel>? = null
    /**
     * Count from loadNewEvents; updateUnseenNewEvents reads it to decide whether to move the
     * last-seen time.
     */
    var unseenNewEvents: Int? = null

    /**
     * Bound to the main looper, so blocks posted through it run on the UI thread.
     */
    var mainHandler: Handler
    val eventApi: EventApi = EventApi()
    /**
     * Read with !! in sendPrivateMessage and privateMessages to reach AuthUserManager for the
     * current user id.
     */
    var mContext: Context? = context

    init {
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Always posts rather than running inline, so even on the main thread the handler runs after
     * the current work finishes.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post { handler() }
    }

    /**
     * Gives SingletonHolder a reference to the private constructor, so code outside this class
     * gets instances through the companion instead of constructing them.
     */
    companion object : SingletonHolder<EventManager, Context>(::EventManager)

    ////// NEW EVENTS

    fun loadNewEvents(handler: (String?) -> Unit) {

        /**
         * With no stored time, the default of 1 Jan 2000 01:01 is sent, so on first use nearly
         * every event counts as unseen.
         */
        val time = Paper.book().read<DateTime>("lastSeenEvents", DateTime(2000, 1, 1, 1, 1))
        val wrapper = DateWrapper()
        wrapper.lastSeen = time

        try {
            eventApi.eventGetUnseenNewEventsAsync(wrapper, object : ApiCallback<UnseenWrapper> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(
                    result: UnseenWrapper?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // A null result leaves unseenNewEvents null, which updateUnseenNewEvents
                    // treats the same as zero.
                    unseenNewEvents = result?.numberOfUnseen

                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }
            })
        } catch (e: Exception) {
            // Failure before the request starts is reported right away on the caller's thread,
            // without going through runOnMain.
            handler(e.message)
        }
    }

    /**
     * Marks events as seen by storing the device's current time under the key that loadNewEvents
     * reads.
     */
    fun updateUnseenNewEvents() {
        // Only a positive count moves the stored time. For example, a count of 3 writes now, but a
        // count of 0 or null leaves the old time, so the next check asks about the same period
        // again.
        if (unseenNewEvents != null && unseenNewEvents!! > 0) {
            val time = DateTime.now()
            Paper.book().write("lastSeenEvents", time)
        }
    }

    //////// EVENTS

    fun loadEvents(handler: (String?) -> Unit) {
        // Asks for page 1 with up to 100 events, newest first by creation time; events beyond the
        // first 100 are never fetched here.
        val crieteria = EventSearchCrieteria()
        crieteria.pageNumber = 1
        crieteria.pageSize = 100
        crieteria.sortBy = "createdAt-desc"
        try {
            eventApi.eventSearchEventsAsync(crieteria, object : ApiCallback<EventSearchResult> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(
                    result: EventSearchResult?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // The handler only gets an error string, so on success the caller must read
                    // eventResult.
                    eventResult = result
                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

            })

        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Unlike the other loaders, it stores nothing; the event goes straight to the handler.
     */
    fun getEventById(id: Long, handler: (EventViewModel?, err: String?) -> Unit) {
        try {
            eventApi.eventGetEventByIdAsync(id, object : ApiCallback<EventViewModel> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(null, e?.message) }
                }

                override fun onSuccess(
                    result: EventViewModel?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(result, null) }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

            })
        } catch (e: Exception) {
            handler(null, e.message)
        }
    }

    ///// PRIVATE THREAD


    fun loadPrivateThreads(handler: (String?) -> Unit) {

        try {
            // The thread list for the signed-in user, as the server decides from the request, ends
            // up in privateThreads on success.
            eventApi.eventGetCurrentUserPrivateThreadsAsync(object :
                ApiCallback<List<EventPrivateThreadViewModel>> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(
                    result: List<EventPrivateThreadViewModel>?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    privateThreads = result
                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

            })

        } catch (e: Exception) {
            handler(e.message)
        }


    }

    /**
     * With an image, title and body go to the upload call together with the file. Without one,
     * they go in an EventBindingModel to the add call. Either way the created EventViewModel is
     * dropped and only an error or null reaches the handler.
     */
    fun sendPost(image: File?, title: String, body: String, handler: (err: String?) -> Unit) {

        try {
            if (image != null) {
                eventApi.eventUploadEventAsync(
                    image,
                    title,
                    body,
                    object : ApiCallback<EventViewModel> {
                        override fun onFailure(
                            e: ApiException?,
                            statusCode: Int,
                            responseHeaders: MutableMap<String, MutableList<String>>?
                        ) {
                            runOnMain { handler(e?.message) }
                        }

                        override fun onSuccess(
                            result: EventViewModel?,
                            statusCode: Int,
                            responseHeaders: MutableMap<String, MutableList<String>>?
                        ) {
                            runOnMain { handler(null) }
                        }

                        override fun onDownloadProgress(
                            bytesRead: Long,
                            contentLength: Long,
                            done: Boolean
                        ) {
                        }

                        override fun onUploadProgress(
                            bytesWritten: Long,
                            contentLength: Long,
                            done: Boolean
                        ) {
                        }

                    })
            } else {

                // This path is taken only when no image file was given.
                val model = EventBindingModel()
                model.title = title
                model.body = body

                eventApi.eventAddEventAsync(model, object : ApiCallback<EventViewModel> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?
                    ) {
                        runOnMain { handler(e?.message) }
                    }

                    override fun onSuccess(
                        result: EventViewModel?,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?
                    ) {
                        runOnMain { handler(null) }
                    }

                    override fun onDownloadProgress(
                        bytesRead: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {
                    }

                    override fun onUploadProgress(
                        bytesWritten: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {
                    }

                })
            }
        } catch (e: Exception) {
            handler(e.message)
        }
    }


    /**
     * Shows the message at once as a placeholder, then replaces it with the server's copy or
     * removes it on failure.
     */
    fun sendPrivateMessage(
        model: SendEventPrivateMessageModel,
        handler: (EventPrivateMessageViewModel?, String?) -> Unit
    ) {

        // Every placeholder has messageId -1, so this random value stored in outline is what later
        // finds this one placeholder.
        val uid = UUID.randomUUID().toString()
        val placeholder = MessageModel()
        placeholder.isCurrentUser = true
        // -1 marks a message the server has not confirmed yet.
        placeholder.messageId = -1
        placeholder.sentDate = DateTime.now()
        // Sender id comes from AuthUserManager; it is null when no current user is set.
        placeholder.senderId = AuthUserManager.getInstance(mContext!!).currentUser?.userId
        placeholder.sender = "Me"
        placeholder.content = model.message
        placeholder.outline = uid;

        // Added before the request starts, so a UI showing messages can show the text right away.
        messages?.add(placeholder)

        try {
            eventApi.eventSendPrivateMessageAsync(
                model,
                object : ApiCallback<EventPrivateMessageViewModel> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?
                    ) {
                        // On failure the placeholder is taken out, so the list goes back to how it
                        // was before the send.
                        messages?.remove(placeholder);
                        runOnMain { handler(null, e?.message) }
                    }

                    override fun onSuccess(
                        result: EventPrivateMessageViewModel?,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?
                    ) {

                        // replace the temporary placeholder with the server's message
                        val idx = messages?.indexOfFirst { it.outline == uid }
                        // The index is -1 if the placeholder is gone, for example because
                        // privateMessages rebuilt the list in the meantime; then nothing is
                        // removed.
                        if (idx != null && idx >= 0) {
                            messages?.removeAt(idx)
                        }

                        // The server's message is appended at the end rather than put where the
                        // placeholder was, so it lands after any messages added during the
                        // request.
                        val newMessage = result?.toMessageModel()
                        // Set here because the server model is converted by toMessageModel, and
                        // this marks the sent message as the user's own.
                        newMessage?.isCurrentUser = true
                        messages?.add(newMessage!!)

                        runOnMain { handler(result, null) }
                    }

                    override fun onDownloadProgress(
                        bytesRead: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {
                    }

                    override fun onUploadProgress(
                        bytesWritten: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {
                    }

                })
        } catch (e: Exception) {
            handler(null, e.message)
        }
    }

    /**
     * Fetches the thread for an event between two user ids, or creates it, and caches it in
     * privateThreadMessages as loadPrivateThreadDetail does.
     */
    fun loadOrCreatePrivateThread(
        eventId: Long,
        userId1: String,
        userId2: String,
        handler: (EventPrivateThreadMessageViewModel?, String?) -> Unit
    ) {
        // There is no try block around this call, so an exception while starting the request
        // reaches the caller directly instead of the handler.
        eventApi.eventGetOrCreatePrivateThreadAsync(
            eventId,
            userId1,
            userId2,
            object : ApiCallback<EventPrivateThreadMessageViewModel> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(null, e?.message) }
                }

                override fun onSuccess(
                    result: EventPrivateThreadMessageViewModel?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    privateThreadMessages = result
                    runOnMain { handler(result, null) }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

            })
    }

    /**
     * Loads an existing thread by id into privateThreadMessages; if both this and
     * loadOrCreatePrivateThread are in flight, the later reply overwrites the earlier.
     */
    fun loadPrivateThreadDetail(
        threadId: Long,
        handler: (EventPrivateThreadMessageViewModel?, String?) -> Unit
    ) {

        try {
            eventApi.eventGetPrivateThreadByIdAsync(
                threadId,
                object : ApiCallback<EventPrivateThreadMessageViewModel> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?
                    ) {
                        runOnMain { handler(null, e?.message) }
                    }

                    override fun onSuccess(
                        result: EventPrivateThreadMessageViewModel?,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?
                    ) {
                        privateThreadMessages = result
                        runOnMain { handler(result, null) }
                    }

                    override fun onDownloadProgress(
                        bytesRead: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {
                    }

                    override fun onUploadProgress(
                        bytesWritten: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {
                    }

                })

        } catch (e: Exception) {
            handler(null, e.message)
        }

    }


    /**
     * Replaces messages with a fresh list built from the cached thread, so placeholders still
     * waiting in the old list are dropped. Call it only after a thread has loaded.
     */
    fun privateMessages(fromUserName: String) {
        messages = ArrayList(privateThreadMessages?.messages?.map { obj ->
            MessageModel().apply {
                // Compares the current user's id with each message's sender. For example, a
                // current user of "a" and fromUserId "a" gives true, and any other sender gives
                // false.
                this.isCurrentUser =
                    AuthUserManager.getInstance(mContext!!).currentUser?.userId == obj.fromUserId
                this.isSeen = obj.isSeen
                this.messageId = obj.id
                this.sentDate = obj.createdAt
                this.senderId = obj.fromUserId
                // Every converted message gets the same fromUserName as sender, including messages
                // the current user sent.
                this.sender = fromUserName
                this.content = obj.message
            }
        })
    }

}
