// Stand-in for the Banner-Slider library (which no registry serves), written for this app's calls.
package ss.com.bannerslider;

import android.widget.ImageView;

/** Loads a slide's image into its ImageView; the app hands one to Slider.init. */
public interface ImageLoadingService {
    void loadImage(String url, ImageView imageView);

    void loadImage(int resource, ImageView imageView);

    void loadImage(String url, int placeHolder, int errorDrawable, ImageView imageView);
}
