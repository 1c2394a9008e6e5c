/*
 * Fetches ads through AdApi and hands the results back to callers on the main thread. loadAdBanner
 * asks for page 1 with up to 100 ads and stores the result in ads. getSpecialAd asks for one ad by
 * position and passes it straight to the caller. Both report a failure as an error message string,
 * whether it comes from the async callback or from an exception thrown while starting the request.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.AdApi
import io.swagger.client.model.AdSearchCrieteria
import io.swagger.client.model.AdSearchResult
import io.swagger.client.model.SpecialAdViewModel

class AdManager private constructor(context:Context) {
    var mContext:Context? = null

    init {
        this.mContext = context
    }

    /**
     * Bound to the main looper, so runOnMain moves callback work off whatever thread the API
     * callbacks run on.
     */
    var mainHandler = Handler(Looper.getMainLooper())

    val api = AdApi()

    /**
     * Instances come through SingletonHolder, which is given the private constructor as its
     * factory.
     */
    companion object: SingletonHolder<AdManager, Context>(::AdManager)

    /**
     * Null until a loadAdBanner call succeeds. It is assigned before the handler is posted, so the
     * handler sees the new value.
     */
    var ads:AdSearchResult? = null

    fun runOnMain(handler: () -> Unit){
        mainHandler.post {
            handler()
        }
    }

    fun loadAdBanner(handler:(errorMessage:String?) ->Unit){
        val crieteria = AdSearchCrieteria()
        crieteria.pageNumber = 1
        crieteria.pageSize  = 100
        try {
            api.adSearchAdsAsync(crieteria, object: ApiCallback<AdSearchResult>{
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: AdSearchResult?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    ads = result
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

            })
        } catch (e:Exception){
            // An exception thrown while starting the request reaches the handler directly on the
            // calling thread, not through runOnMain.
            handler(e.message)
        }
    }

    fun getSpecialAd(position:String, handler: (ad:SpecialAdViewModel?,errorMessage:String?) -> Unit){
        try{
            api.adGetSpecialAdAsync(position, object : ApiCallback<SpecialAdViewModel>{
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(null, e?.message)
                    }
                }

                override fun onSuccess(result: SpecialAdViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(result, null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

            })
        }catch (e:Exception){
            // As in loadAdBanner, this error path calls the handler on the caller's thread.
            handler(null, e.message)
        }

    }

}
