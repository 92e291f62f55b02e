/*
 * Turns a list of comment maps into row views, either as a ListView adapter or, when built with a
 * LinearLayout, by adding every row straight into that layout. An empty list yields one no-data
 * row. Each row sends clicks to a single OnSkyListener as a SkyEvent that carries the holding
 * list, the clicked view and the position. As the image loader's callback, it crops profile
 * thumbnails to circles, picks cache lifetimes by URL id and places loaded bitmaps.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class SatListAdapter extends BaseAdapter implements ChangImgLoaderInterface {

    public String tag = getClass().getName();

    /**
     * Never reassigned; setList and removeAll clear it and refill it in place.
     */
    private SkyDataList source = new SkyDataList();
    private OnSkyListener osl = null;
    private Context base;
    /**
     * When set, rebuildView inflates every row into this layout itself instead of notifying a
     * ListView.
     */
    private LinearLayout parent = null;

    public SatListAdapter(Context base, LinearLayout parent) {
        this.base = base;
        if (parent != null) this.parent = parent;
    }

    public void setOnSkyListener(OnSkyListener osl) {
        this.osl = osl;
    }

    @Override
    public int getCount() {
        // Reports one row for an empty list so the no-data row appears: 0 comments give 1, 3
        // comments give 3.
        return source != null && source.size() != 0 ? source.size() : 1;
    }

    /**
     * Replaces the contents rather than appending, then rebuilds through addAll.
     */
    public void setList(SkyDataList list) {
        source.clear();
        addAll(list);
    }

    public void removeAll() {
        source.clear();
        rebuildView();
    }

    public void addAll(SkyDataList list) {
        source.addAll(list);
        rebuildView();
    }

    /**
     * In layout mode every row is built fresh with a null convertView. Since getCount is at least
     * 1, at least the no-data row is added.
     */
    private void rebuildView() {
        if (parent == null) {
            notifyDataSetChanged();
        } else {
            parent.removeAllViews();
            if (getCount() != 0) {
                for (int i = 0; i < getCount(); i++) {
                    View view = getView(i, null, parent);
                    parent.addView(view);
                }
            }
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns an empty map for the placeholder position so that callers reading fields from it
        // get no real comment.
        return source != null && source.size() != 0 ? source.get(position) : new SkyDataMap();
    }

    @Override
    public long getItemId(int position) {
        // Uses the comment's SAT_SEQ as the row id, and 0 for the placeholder.
        return source != null && source.size() != 0 ? source.get(position).getAsInt("SAT_SEQ") : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (source != null && source.size() != 0) {
            // Reuses a recycled view only if it is a comment row. The no-data row has no ivUsrImg,
            // so it is replaced by a freshly inflated row.
            if (convertView == null || convertView.findViewById(R.id.ivUsrImg) == null) {
                LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_board_sat, null);
            }

            final SkyDataMap one = (SkyDataMap) getItem(position);
            Log.d(tag, one.toString());

            View layRow = (View) convertView.findViewById(R.id.layRow);
            ImageView ivUsrImg = (ImageView) convertView.findViewById(R.id.ivUsrImg);
            TextView tvNick = (TextView) convertView.findViewById(R.id.tvNick);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            TextView tvCnt = (TextView) convertView.findViewById(R.id.tvCnt);
            ImageView ivEmo = (ImageView) convertView.findViewById(R.id.ivEmo);

            ImageView butSatDel = (ImageView) convertView.findViewById(R.id.butSatDel);
            ImageView butSatCop = (ImageView) convertView.findViewById(R.id.butSatCop);

            // events carry the containing list as source so listeners can tell lists apart
            final View cview = parent;
            // The position is captured in a final copy so each click listener reports the row it
            // was built for.
            final int cpos = position;

            // Own comments show delete and others' comments show report. Both visibilities are set
            // explicitly because a recycled row may still be in the other state.
            if (doc.git().isMe(one)) {
                butSatCop.setVisibility(View.GONE);
                butSatDel.setVisibility(View.VISIBLE);
                butSatDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SkyEvent se = new SkyEvent(cview,v,cpos);
                        if(osl != null) osl.OnSkyEvent(se);
                    }
                });
            } else {
                butSatDel.setVisibility(View.GONE);
                butSatCop.setVisibility(View.VISIBLE);
                butSatCop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SkyEvent se = new SkyEvent(cview,v,cpos);
                        if(osl != null) osl.OnSkyEvent(se);
                    }
                });
            }

            String cnt = one.getAsString("CNT");
            // An addressed comment is shown as "@nick  text" with "@nick" colored. Example:
            // TAR_NICK "kim" and CNT "hi" give "@kim  hi", and the span covers 0 to 4, which is
            // "@kim".
            if (!one.checkSt("TAR_SEQ")) {
                tvCnt.setText(one.getAsString("CNT"));
            } else {
                SpannableStringBuilder sps = new SpannableStringBuilder(
                        "@" + one.getAsString("TAR_NICK") + "  " + cnt);
                sps.setSpan(new ForegroundColorSpan(base.getResources().getColor(R.color.color_context)), 0, one.getAsString("TAR_NICK").length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvCnt.setText(sps);
            }

            String etcst;
            // SEX "M" gives the male icon and any other value the female one. The icon stays until
            // a thumbnail replaces it.
            if (one.isEqual("SEX", "M")) {
                etcst = "/남 ";
                ivUsrImg.setImageResource(R.drawable.sel_sex_male);
            } else {
                etcst = "/여 ";
                ivUsrImg.setImageResource(R.drawable.sel_sex_female);
            }
            // Loads against layRow rather than the ImageView, so changAfterApplyProcess must look
            // up ivUsrImg inside the row to apply the thumbnail.
            ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), layRow, R.string.prfThumbImgUrl, this, 50);
            tvNick.setText(one.getAsString("NICK") + etcst);
            tvTime.setText(one.getAsString("REG_DTM_ST"));

            // The emoticon icon loads straight into ivEmo and is hidden when the comment has none.
            if (one.checkSt("EMO_CD")) {
                ivEmo.setVisibility(View.VISIBLE);
                ChangImgLoader.getInstance().addToList(one.getAsString("EMO_CD"), ivEmo, R.string.emoIcoUrl, this);
            } else {
                ivEmo.setVisibility(View.GONE);
            }

            layRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SkyEvent se = new SkyEvent(cview,v,cpos);
                    if(osl != null) osl.OnSkyEvent(se);
                }
            });
            ivUsrImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SkyEvent se = new SkyEvent(cview,v,cpos);
                    if(osl != null) osl.OnSkyEvent(se);
                }
            });

            butSatCop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SkyEvent se = new SkyEvent(cview,v,cpos);
                    if(osl != null) osl.OnSkyEvent(se);
                }
            });

        } else {
            // The placeholder is inflated anew on each call and carries no click listeners.
            LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_nodata, null);
            TextView tvText = (TextView) convertView.findViewById(R.id.tvText);
            tvText.setText("작성된 댓글이 없습니다.");
        }
        return convertView;
    }

    @Override
    public Context getContext() {
        return base;
    }

    @Override
    public Bitmap changImgGenProcessor(Bitmap bitmap, int urlid) {
        // Only profile thumbnails are cropped to a circle; emoticons pass through unchanged.
        return urlid == R.string.prfThumbImgUrl ? Util.getCircledBitmap(bitmap) : bitmap;
    }

    @Override
    public int changCacheSecond(int urlid) {
        // Profile thumbnails and emoticons each get their own cache lifetime resource, and any
        // other URL id falls back to the default.
        return urlid == R.string.prfThumbImgUrl ?
                base.getResources().getInteger(R.integer.prfImgAliveSeconds) : urlid == R.string.emoIcoUrl ?
                base.getResources().getInteger(R.integer.permanentImgAliveSeconds) :
                base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
    }

    @Override
    public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
        // Bitmaps aimed at an ImageView are set directly. Any other view is taken as a row layout,
        // and only a profile thumbnail is applied, to the ivUsrImg found inside it. Null bitmaps
        // are ignored in both cases.
        if (v instanceof ImageView) {
            if (bitmap != null) ((ImageView) v).setImageBitmap(bitmap);
        } else {
            if (urlid == R.string.prfThumbImgUrl && bitmap != null && v != null) {
                ImageView imgview = (ImageView) v.findViewById(R.id.ivUsrImg);
                if (imgview != null) {
                    imgview.setImageBitmap(bitmap);
                }
            }
        }
    }
}
