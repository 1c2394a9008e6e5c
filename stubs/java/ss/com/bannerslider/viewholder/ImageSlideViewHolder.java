// Stand-in for the Banner-Slider library (which no registry serves), written for this app's calls.
package ss.com.bannerslider.viewholder;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import ss.com.bannerslider.ImageLoadingService;

/** One slide: an ImageView filled through the Slider's ImageLoadingService. */
public class ImageSlideViewHolder extends RecyclerView.ViewHolder {
    private final ImageView imageView;
    private final ImageLoadingService imageLoadingService;

    public ImageSlideViewHolder(ImageView imageView, ImageLoadingService imageLoadingService) {
        super(imageView);
        this.imageView = imageView;
        this.imageLoadingService = imageLoadingService;
    }

    /** An empty URL leaves the slide blank: there is nothing to load. */
    public void bindImageSlide(String imageUrl) {
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            imageView.setImageDrawable(null);
        } else {
            imageLoadingService.loadImage(imageUrl, imageView);
        }
    }
}
