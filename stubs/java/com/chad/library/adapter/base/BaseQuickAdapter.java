// Stand-in for BaseRecyclerViewAdapterHelper 2.x (which no registry serves), written for this app's calls.
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of T, one row per item inflated from one layout; subclasses fill
 * a row in convert. The list given is kept (not copied), so remove and swipe change the caller's list.
 * Rows are always BaseViewHolder instances (the only K this app uses).
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    /** The context of the RecyclerView the rows were created in; set when the first row is created. */
    protected Context mContext;

    private final int layoutResId;
    private List<T> data;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnItemChildClickListener onItemChildClickListener;
    private RequestLoadMoreListener loadMoreListener;
    private RecyclerView loadMoreRecyclerView;
    private boolean loadingMore;
    private boolean loadMoreEnded;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    /** Fills one row for item. */
    protected abstract void convert(K helper, T item);

    public List<T> getData() {
        return data;
    }

    /** Shows newData (an empty list for null) and allows load-more requests again. */
    public void setNewData(List<T> newData) {
        data = newData == null ? new ArrayList<T>() : newData;
        loadingMore = false;
        loadMoreEnded = false;
        notifyDataSetChanged();
    }

    /** Removes the item at position from the list and its row from the view. */
    public void remove(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size() - position);
    }

    public T getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    public void refreshNotifyItemChanged(int position) {
        notifyItemChanged(position);
    }

    /**
     * When the last row is bound, listener.onLoadMoreRequested runs (posted on recyclerView), once
     * until setNewData shows the next data or loadMoreFail lets the next bind ask again; loadMoreEnd
     * stops the requests until then.
     */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        loadMoreListener = listener;
        loadMoreRecyclerView = recyclerView;
        loadingMore = false;
        loadMoreEnded = false;
    }

    public void loadMoreEnd() {
        // In the library this also shows an end-of-list row. This stub shows no row.
        loadMoreEnded = true;
        loadingMore = false;
    }

    /** The page asked for did not come: the next bind of the last row asks for it again. */
    public void loadMoreFail() {
        // The library shows a failure row and asks again only when that row is tapped. This stub
        // has no such row.
        loadingMore = false;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public OnItemLongClickListener getOnItemLongClickListener() {
        return onItemLongClickListener;
    }

    /** Called for clicks on the row views registered with BaseViewHolder.addOnClickListener. */
    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        onItemChildClickListener = listener;
    }

    public OnItemChildClickListener getOnItemChildClickListener() {
        return onItemChildClickListener;
    }

    @Override
    public int getItemCount() {
        // Counts only the data rows. The library adds header, footer, empty and load-more rows to
        // this count, and this stub never has any of those rows.
        return data.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(layoutResId, parent, false);
        final K holder = (K) new BaseViewHolder(view);
        holder.adapter = this;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                        && onItemLongClickListener.onItemLongClick(BaseQuickAdapter.this, v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        convert(holder, data.get(position));
        if (loadMoreListener != null && !loadingMore && !loadMoreEnded && position == data.size() - 1) {
            loadingMore = true;
            final RequestLoadMoreListener listener = loadMoreListener;
            Runnable request = new Runnable() {
                @Override
                public void run() {
                    listener.onLoadMoreRequested();
                }
            };
            if (loadMoreRecyclerView != null) {
                loadMoreRecyclerView.post(request);
            } else {
                request.run();
            }
        }
    }
}
