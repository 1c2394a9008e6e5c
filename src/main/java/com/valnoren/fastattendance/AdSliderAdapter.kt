/*
 * Feeds the banner slider from an AdSearchResult. The slide count is the size of its ads list, and
 * each slide loads that ad's mediaUrl.
 */
package com.valnoren.fastattendance

import io.swagger.client.model.AdSearchResult
import io.swagger.client.model.AdViewModel
import ss.com.bannerslider.adapters.SliderAdapter
import ss.com.bannerslider.viewholder.ImageSlideViewHolder

class AdSliderAdapter : SliderAdapter() {

    var ads: AdSearchResult? = null

    override fun getItemCount(): Int {
        return ads?.ads?.size ?: 0
    }

    override fun onBindImageSlide(position: Int, imageSlideViewHolder: ImageSlideViewHolder?) {
        val ad: AdViewModel? = ads?.ads?.get(position)
        // A missing ad or URL binds an empty string.
        val imageUrl = ad?.mediaUrl ?: ""
        imageSlideViewHolder?.bindImageSlide(imageUrl)
    }

}
