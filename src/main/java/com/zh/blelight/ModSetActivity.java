/*
 * Shows a screen of four preview pages in a ViewPager, kept in step with four tab labels and a row
 * of indicator dots, plus an overlay panel that any of sixteen selection images opens. onCreate
 * runs init, which finds the views, builds the pages and binds the dots, and then setListener,
 * which wires the clicks and the page callback; the listeners read fields that init assigns, so
 * this order matters. Tab clicks and page scrolling both go through setModType, which recolours
 * the labels and calls setCurPoint to move the current dot. onResume takes its background from the
 * application's bgsrc array at index typebg. save stores the two seek bars' progress in the
 * application's shared preferences under keys prefixed by selectmodtype.
 */
package com.zh.blelight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qc.xq.R;

import java.util.ArrayList;

public class ModSetActivity extends MyActivity {
    /**
     * In the shown code this is only ever cleared, by message 0 on uiHandler.
     */
    public boolean isSave = false;
    public ViewPager viewPager;
    public RelativeLayout rel_math;
    public RelativeLayout rel_select;
    public RelativeLayout rel_1;
    public RelativeLayout rel_2;
    public RelativeLayout rel_3;
    public RelativeLayout rel_4;
    public RelativeLayout rel_5;
    public RelativeLayout rel_6;
    private ViewGroup group;
    /**
     * The adapter reads this field on every call, so replacing the list in init before setAdapter
     * is what the pager sees.
     */
    public ArrayList<View> pageview = new ArrayList<View>();
    private ImageView[] mImageViews;
    public MyApplication mMyApplication;
    public ImageView img_back;
    public ImageView img_save;
    public ImageView img_x;
    public SeekBar seekbar_br;
    public SeekBar seekbar_speed;
    public TextView tv_mod1;
    public TextView tv_mod2;
    public TextView tv_mod3;
    public TextView tv_mod4;
    public TextView tv_select;
    public ImageView img_select_1;
    public ImageView img_select_2;
    public ImageView img_select_3;
    public ImageView img_select_4;
    public ImageView img_select_5;
    public ImageView img_select_6;
    public ImageView img_select_7;
    public ImageView img_select_8;
    public ImageView img_select_9;
    public ImageView img_select_10;
    public ImageView img_select_11;
    public ImageView img_select_12;
    public ImageView img_select_13;
    public ImageView img_select_14;
    public ImageView img_select_15;
    public ImageView img_select_16;

    private Context mContext;
    private LayoutInflater mInflator;
    private GridView gv_1;
    public ImageView img_open_all;
    /**
     * Index of the one indicator dot currently shown disabled, which marks the visible page.
     */
    private int mCurSel;
    private int mViewCount = 0;

    /**
     * Message 0 clears isSave and switches the save icon to ic_del. Returning false lets the
     * Handler's own handleMessage run as well.
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    isSave=false;
                    img_save.setImageResource(R.drawable.ic_del);
                    break;
                }
            return false;
        }
    });

    /**
     * Uses the View-container overloads, adding and removing the same page View objects held in
     * pageview. Because instantiateItem returns the page view itself as the key, isViewFromObject
     * can compare by identity.
     */
    public PagerAdapter mPagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return pageview.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageview.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageview.get(position));
            return pageview.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modset);
        mContext = getApplicationContext();
        mInflator = this.getLayoutInflater();
        mMyApplication = (MyApplication) getApplication();
        init();
        setListener();

    }

    @Override
    protected void onResume() {
        // Sets the background only when typebg is below the array length. For example, with five
        // backgrounds and typebg 5, the current background stays. This happens before
        // super.onResume.
        if(mMyApplication.bgsrc.length>mMyApplication.typebg)
            rel_math.setBackgroundResource(mMyApplication.bgsrc[mMyApplication.typebg]);
        super.onResume();
    }

    private void init() {

        rel_math = (RelativeLayout) findViewById(R.id.rel_math);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tv_select = (TextView) findViewById(R.id.tv_select);
        rel_select = (RelativeLayout) findViewById(R.id.rel_select);
        img_x = (ImageView) findViewById(R.id.img_x);
        img_save = (ImageView) findViewById(R.id.img_save);
        seekbar_br = (SeekBar) findViewById(R.id.seekbar_br);
        seekbar_speed = (SeekBar) findViewById(R.id.seekbar_speed);

        LayoutInflater mLi = getLayoutInflater();
        View view1 = mLi.inflate(R.layout.img_item, null);
        ImageView img1 = (ImageView) view1.findViewById(R.id.img_showmod);
        img1.setImageResource(R.mipmap.ic_diy1);
        View view2 = mLi.inflate(R.layout.img_item, null);
        ImageView img2 = (ImageView) view2.findViewById(R.id.img_showmod);
        img2.setImageResource(R.mipmap.ic_diy2);
        View view3 = mLi.inflate(R.layout.img_item, null);
        ImageView img3 = (ImageView) view3.findViewById(R.id.img_showmod);
        img3.setImageResource(R.mipmap.ic_diy3);
        View view4 = mLi.inflate(R.layout.img_item, null);
        ImageView img4 = (ImageView) view4.findViewById(R.id.img_showmod);
        img4.setImageResource(R.mipmap.ic_diy4);

        pageview = new ArrayList<View>();
        pageview.add(view1);
        pageview.add(view2);
        pageview.add(view3);
        pageview.add(view4);

        viewPager.setAdapter(mPagerAdapter);
        // Cached page count that setCurPoint uses as its upper bound, here 4.
        mViewCount = pageview.size();

        // page indicator dots, one per page
        mImageViews = new ImageView[pageview.size()];
        // Dots are the first mViewCount children of llayout, in order. The layout must supply at
        // least four ImageView children, or the cast or the setEnabled call fails.
        LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.llayout);
        for (int i = 0; i < mViewCount; i++) {
            mImageViews[i] = (ImageView) mLinearLayout.getChildAt(i);
            mImageViews[i].setEnabled(true);
            mImageViews[i].setTag(i);
        }

        mCurSel = 0;
        // Every dot starts enabled and the first is then disabled, so exactly one dot marks page 0
        // at start.
        mImageViews[mCurSel].setEnabled(false);

        tv_mod1 = (TextView) findViewById(R.id.tv_mod1);
        tv_mod2 = (TextView) findViewById(R.id.tv_mod2);
        tv_mod3 = (TextView) findViewById(R.id.tv_mod3);
        tv_mod4 = (TextView) findViewById(R.id.tv_mod4);

        img_select_1 = (ImageView) findViewById(R.id.img_select_1);
        img_select_2 = (ImageView) findViewById(R.id.img_select_2);
        img_select_3 = (ImageView) findViewById(R.id.img_select_3);
        img_select_4 = (ImageView) findViewById(R.id.img_select_4);
        img_select_5 = (ImageView) findViewById(R.id.img_select_5);
        img_select_6 = (ImageView) findViewById(R.id.img_select_6);
        img_select_7 = (ImageView) findViewById(R.id.img_select_7);
        img_select_8 = (ImageView) findViewById(R.id.img_select_8);
        img_select_9 = (ImageView) findViewById(R.id.img_select_9);
        img_select_10 = (ImageView) findViewById(R.id.img_select_10);
        img_select_11 = (ImageView) findViewById(R.id.img_select_11);
        img_select_12 = (ImageView) findViewById(R.id.img_select_12);
        img_select_13 = (ImageView) findViewById(R.id.img_select_13);
        img_select_14 = (ImageView) findViewById(R.id.img_select_14);
        img_select_15 = (ImageView) findViewById(R.id.img_select_15);
        img_select_16 = (ImageView) findViewById(R.id.img_select_16);
    }

    /**
     * Moves the disabled state from the old dot to the new one. Positions out of range or equal to
     * mCurSel are ignored. Example: with mCurSel 0, calling with 2 enables dot 0, disables dot 2
     * and sets mCurSel to 2. A following call with 4 returns at once, since 4 > 3.
     */
    private void setCurPoint(int position) {
        if (position < 0 || position > mViewCount - 1
                || mCurSel == position) {
            return;
        }
        mImageViews[mCurSel].setEnabled(true);
        mImageViews[position].setEnabled(false);
        mCurSel = position;
    }

    private void setListener() {
        // Returns false so touches on the panel are not consumed by this listener.
        rel_select.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // Both the label and the close image hide the overlay the same way.
        tv_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_select.setVisibility(View.GONE);
            }
        });
        img_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_select.setVisibility(View.GONE);
            }
        });
        // Found here rather than in init, so img_back stays null until setListener has run.
        img_back=(ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag, position is the index of the leftmost visible page, so the dot
                // and the highlighted tab follow it while scrolling. Passing false leaves the
                // pager position alone, so this callback does not itself move the pager.
                setCurPoint(position);
                setModType(position,false);
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        tv_mod1.setOnClickListener(myOnClickListener);
        tv_mod2.setOnClickListener(myOnClickListener);
        tv_mod3.setOnClickListener(myOnClickListener);
        tv_mod4.setOnClickListener(myOnClickListener);

        img_select_1.setOnClickListener(addcolorOnClickListener);
        img_select_2.setOnClickListener(addcolorOnClickListener);
        img_select_3.setOnClickListener(addcolorOnClickListener);
        img_select_4.setOnClickListener(addcolorOnClickListener);
        img_select_5.setOnClickListener(addcolorOnClickListener);
        img_select_6.setOnClickListener(addcolorOnClickListener);
        img_select_7.setOnClickListener(addcolorOnClickListener);
        img_select_8.setOnClickListener(addcolorOnClickListener);
        img_select_9.setOnClickListener(addcolorOnClickListener);
        img_select_10.setOnClickListener(addcolorOnClickListener);
        img_select_11.setOnClickListener(addcolorOnClickListener);
        img_select_12.setOnClickListener(addcolorOnClickListener);
        img_select_13.setOnClickListener(addcolorOnClickListener);
        img_select_14.setOnClickListener(addcolorOnClickListener);
        img_select_15.setOnClickListener(addcolorOnClickListener);
        img_select_16.setOnClickListener(addcolorOnClickListener);
    }

    public void setBG(ImageView img, int c) {
        if (img != null)
            img.setColorFilter(c);
        else
            Log.e("setBG", "image=null");
    }

    /**
     * Resets all four labels to tab_text_un and then highlights one. A type outside 0..3 leaves
     * every label unhighlighted and the dots unchanged. When isToView is true, the pager also
     * jumps to that page. setCurPoint runs either way, so the dots follow tab clicks too.
     */
    public void setModType(int type,boolean isToView) {
        tv_mod1.setTextColor(getResources().getColor(R.color.tab_text_un));
        tv_mod2.setTextColor(getResources().getColor(R.color.tab_text_un));
        tv_mod3.setTextColor(getResources().getColor(R.color.tab_text_un));
        tv_mod4.setTextColor(getResources().getColor(R.color.tab_text_un));
        switch (type) {
            case 0:
                tv_mod1.setTextColor(getResources().getColor(R.color.tab_text));
                if(isToView)
                    viewPager.setCurrentItem(0);
                setCurPoint(0);
                break;
            case 1:
                tv_mod2.setTextColor(getResources().getColor(R.color.tab_text));
                if(isToView)
                    viewPager.setCurrentItem(1);
                setCurPoint(1);
                break;
            case 2:
                tv_mod3.setTextColor(getResources().getColor(R.color.tab_text));
                if(isToView)
                    viewPager.setCurrentItem(2);
                setCurPoint(2);
                break;
            case 3:
                tv_mod4.setTextColor(getResources().getColor(R.color.tab_text));
                if(isToView)
                    viewPager.setCurrentItem(3);
                setCurPoint(3);
                break;
        }
    }

    /**
     * Maps each tab label's view id to page indices 0 to 3 and moves the pager to that page.
     */
    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_mod1:
                    setModType(0,true);
                    break;
                case R.id.tv_mod2:
                    setModType(1,true);
                    break;
                case R.id.tv_mod3:
                    setModType(2,true);
                    break;
                case R.id.tv_mod4:
                    setModType(3,true);
                    break;
            }
        }
    };

    /**
     * Shared by all sixteen selection images. It shows the overlay whichever image was tapped,
     * since the clicked view is not inspected.
     */
    public View.OnClickListener addcolorOnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rel_select.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Keys are the selectmodtype number followed by "br" or "sp". For example, selectmodtype 2
     * with progress 80 and 30 stores "2br"=80 and "2sp"=30. commit writes synchronously; its
     * boolean result is not checked.
     */
    public void save(){
        String prefix= mMyApplication.selectmodtype+"";
        SharedPreferences.Editor editor = mMyApplication.settings.edit();
        editor.putInt(prefix + "br", seekbar_br.getProgress());
        editor.putInt(prefix + "sp", seekbar_speed.getProgress());
        editor.commit();
    }
}
