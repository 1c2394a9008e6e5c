// Stand-in for the Banner-Slider library (which no registry serves), written for this app's calls.
package ss.com.bannerslider.adapters;

import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

/** Says how many slides a Slider has and binds each one's image. */
public abstract class SliderAdapter {
    public abstract int getItemCount();

    public abstract void onBindImageSlide(int position, ImageSlideViewHolder imageSlideViewHolder);
}
