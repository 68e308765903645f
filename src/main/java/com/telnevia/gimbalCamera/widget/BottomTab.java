/*
 * A four-tab bottom navigation bar whose tabs each pair an icon with a label. The constructor
 * inflates the layout, looks up each tab's views, registers this view as their click handler and
 * selects tab 0. User clicks and selectTab both go through onClick, which repaints every tab as
 * checked or normal and records the chosen index. The listener hears only about changes, because
 * checkedPosition is compared with lastCheckedPosition before calling it.
 */
package com.telnevia.gimbalCamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.telnevia.basic.interfaces.OnItemCheckedChangeListener;
import com.manfrotto.gimbal.R;

public class BottomTab extends FrameLayout implements View.OnClickListener {

    private LinearLayout gimbalTab;
    private ImageView gimbalIcon;
    private TextView gimbalLabel;

    private LinearLayout skillTab;
    private ImageView  skillIcon;
    private TextView   skillLabel;

    private LinearLayout albumTab;
    private ImageView   albumIcon;
    private TextView    albumLabel;

    private LinearLayout mineTab;
    private ImageView    mineIcon;
    private TextView     mineLabel;

    /**
     * Both indexes use 0 to 3 for the gimbal, skill, album and mine tabs, and both start at 0.
     * lastCheckedPosition holds the index the listener was last told about.
     */
    private int                              checkedPosition;
    private int                              lastCheckedPosition;
    private OnItemCheckedChangeListener<BottomTab> listener;

    public BottomTab(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflating attaches the layout's children to this frame, so findViews must run after it
        // or every lookup would find nothing.
        inflate(context, R.layout.view_bottom_tab, this);
        findViews();
        initListeners();
        // Both positions are already 0 and no listener is set yet, so this only paints the initial
        // state and fires no callback.
        selectTab(0);
    }

    private void initListeners() {
        gimbalTab.setOnClickListener(this);
        skillTab.setOnClickListener(this);
        albumTab.setOnClickListener(this);
        mineTab.setOnClickListener(this);
    }

    private void findViews() {
        gimbalTab = findViewById(R.id.tabGimbal);
        gimbalIcon = findViewById(R.id.ivGimbal);
        gimbalLabel = findViewById(R.id.tvGimbal);

        skillTab = findViewById(R.id.tabSkill);
        skillIcon = findViewById(R.id.ivSkill);
        skillLabel = findViewById(R.id.tvSkill);

        albumTab = findViewById(R.id.tabAlbum);
        albumIcon = findViewById(R.id.ivAlbum);
        albumLabel = findViewById(R.id.tvAlbum);

        mineTab = findViewById(R.id.tabMine);
        mineIcon = findViewById(R.id.ivMine);
        mineLabel = findViewById(R.id.tvMine);
    }

    /**
     * Maps the index to its tab view and sends it through onClick, so selecting in code repaints
     * and notifies exactly as a click does. Any index outside 0 to 3 leaves the bar untouched.
     */
    public void selectTab(int index) {
        LinearLayout tab = null;
        switch (index) {
            case 0:
                tab = gimbalTab;
                break;
            case 1:
                tab = skillTab;
                break;
            case 2:
                tab = albumTab;
                break;
            case 3:
                tab = mineTab;
                break;
            default:
                break;
        }

        if (tab != null) {
            onClick(tab);
        }
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    @Override
    public void onClick(View v) {
        if (R.id.tabGimbal == v.getId()) {
            checkedPosition = 0;
            gimbalLabel.setTextColor(ContextCompat.getColor(getContext(), com.telnevia.data.R.color.tab_text_color_checked));
            gimbalIcon.setBackgroundResource(R.drawable.ic_gimbal_checked);
        } else {
            gimbalLabel.setTextColor(ContextCompat.getColor(getContext(), com.telnevia.data.R.color.tab_text_color_nm));
            gimbalIcon.setBackgroundResource(R.drawable.ic_gimbal_nm);
        }

        if (R.id.tabSkill == v.getId()) {
            checkedPosition = 1;
            skillLabel.setTextColor(ContextCompat.getColor(getContext(), com.telnevia.data.R.color.tab_text_color_checked));
            skillIcon.setBackgroundResource(R.drawable.ic_skill_checked);
        } else {
            skillLabel.setTextColor(ContextCompat.getColor(getContext(), com.telnevia.data.R.color.tab_text_color_nm));
            skillIcon.setBackgroundResource(R.drawable.ic_slill_nm);
        }

        if (R.id.tabAlbum == v.getId()) {
            checkedPosition = 2;
            albumLabel.setTextColor(ContextCompat.getColor(getContext(), com.telnevia.data.R.color.tab_text_color_checked));
            albumIcon.setBackgroundResource(R.drawable.ic_ablum_checked);
        } else {
            albumLabel.setTextColor(ContextCompat.getColor(getContext(), com.telnevia.data.R.color.tab_text_color_nm));
            albumIcon.setBackgroundResource(R.drawable.ic_ablum_nm);
        }

        if (R.id.tabMine == v.getId()) {
            checkedPosition = 3;
            mineLabel.setTextColor(ContextCompat.getColor(getContext(), com.telnevia.data.R.color.tab_text_color_checked));
            mineIcon.setBackgroundResource(R.drawable.ic_mine_checked);
        } else {
            mineLabel.setTextColor(ContextCompat.getColor(getContext(), com.telnevia.data.R.color.tab_text_color_nm));
            mineIcon.setBackgroundResource(R.drawable.ic_mine_nm);
        }

        // Suppose the bar is on tab 0 and the user clicks album. checkedPosition becomes 2, which
        // differs from 0, so lastCheckedPosition becomes 2 and the listener receives 2. Clicking
        // album again only repaints the tabs.
        if (lastCheckedPosition != checkedPosition) {
            lastCheckedPosition = checkedPosition;
            if (listener != null) {
                listener.onCheckedChanged(this, checkedPosition);
            }
        }
    }

    /**
     * Replaces any earlier listener, and null stops notifications. The currently checked tab is
     * not reported at registration, only on later changes.
     */
    public void setOnTabCheckedChangeListener(OnItemCheckedChangeListener<BottomTab> listener) {
        this.listener = listener;
    }
}
