// Stand-in for the Banner-Slider library (which no registry serves), written for this app's calls.
package ss.com.bannerslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.event.OnSlideClickListener;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

/**
 * A row of full-width image slides that snap one at a time, swiped by hand or advanced every
 * interval ms while the view is attached (wrapping to the first slide when looping). Images are
 * loaded by the ImageLoadingService given to init.
 */
public class Slider extends FrameLayout {
    private static ImageLoadingService imageLoadingService;

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advance = this::showNextSlide;
    private SliderAdapter adapter;
    private OnSlideClickListener onSlideClickListener;
    private int interval;
    private boolean loopSlides;

    /**
     * Only FrameLayout reads attrs here; the slider's own XML attributes, such as the interval and
     * looping, are ignored, unlike Banner-Slider, which reads them from the layout.
     */
    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        // No slide indicator dots are drawn here, while Banner-Slider shows indicators for the
        // slides.
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static void init(ImageLoadingService imageLoadingService) {
        Slider.imageLoadingService = imageLoadingService;
    }

    public void setAdapter(SliderAdapter adapter) {
        if (imageLoadingService == null) {
            throw new IllegalStateException("call Slider.init(ImageLoadingService) first");
        }
        this.adapter = adapter;
        recyclerView.setAdapter(new Slides(imageLoadingService));
        schedule();
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
        schedule();
    }

    public void setLoopSlides(boolean loopSlides) {
        this.loopSlides = loopSlides;
        schedule();
    }

    public void setOnSlideClickListener(OnSlideClickListener onSlideClickListener) {
        this.onSlideClickListener = onSlideClickListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    private void schedule() {
        handler.removeCallbacks(advance);
        if (interval > 0 && adapter != null && adapter.getItemCount() > 1 && isAttachedToWindow()) {
            handler.postDelayed(advance, interval);
        }
    }

    private void showNextSlide() {
        int current = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (current == RecyclerView.NO_POSITION) {
            current = Math.max(layoutManager.findFirstVisibleItemPosition(), 0);
        }
        int next = current + 1;
        if (next >= adapter.getItemCount()) {
            if (!loopSlides) {
                return;
            }
            next = 0;
        }
        recyclerView.smoothScrollToPosition(next);
        schedule();
    }

    private class Slides extends RecyclerView.Adapter<ImageSlideViewHolder> {
        private final ImageLoadingService service;

        Slides(ImageLoadingService service) {
            this.service = service;
        }

        @Override
        public ImageSlideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageSlideViewHolder holder = new ImageSlideViewHolder(imageView, service);
            imageView.setOnClickListener(view -> {
                int position = holder.getAdapterPosition();
                if (onSlideClickListener != null && position != RecyclerView.NO_POSITION) {
                    onSlideClickListener.onSlideClick(position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ImageSlideViewHolder holder, int position) {
            adapter.onBindImageSlide(position, holder);
        }

        @Override
        public int getItemCount() {
            return adapter.getItemCount();
        }
    }
}
