// Stand-in for the Banner-Slider library (which no registry serves), written for this app's calls.
package ss.com.bannerslider.event;

public interface OnSlideClickListener {
    void onSlideClick(int position);
}
