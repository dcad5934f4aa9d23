/*
 * Shows a four-page tutorial in a `ViewPager`, each page a `LayoutFragment` inflating one tutorial
 * layout, with a row of dot indicators below it. Selecting a page enables only its dot and
 * relabels the close button. Tapping close stores a `tutorial_viewed` flag in shared preferences
 * and finishes. Back steps one page back and does nothing on the first page.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.listeners.BaseActivity2;
import app.chat.AppContext;
import chat.fragment.LayoutFragment;

import tv.ip.school.box.R;

public class MyTutorial extends BaseActivity2
{
    public static final int initialPage = 0;
    
    public Button closeButton;
    public ViewPager pager;
    public PagerAdapter pagerAdapter;
    public ViewGroup indicatorContainer;
    
    @Override
    public void onBackPressed()
    {
        // On page 0 nothing happens, because `super.onBackPressed` is not called, so Back never
        // closes the tutorial.
        if(pager.getCurrentItem() > 0)
        {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }
    
    /**
     * Page count is fixed at 4, and `onPageSelected` and the dot-building loop in `onCreate` loop
     * over the same 4.
     */
    public class TutorialPagesAdapter extends FragmentPagerAdapter
    {
        
        public TutorialPagesAdapter(FragmentManager fm)
        {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position)
        {
            switch(position)
            {
                case 0:
                    return LayoutFragment.newInstance(R.layout.fragment_tutorial_1);
                case 1:
                    return LayoutFragment.newInstance(R.layout.fragment_tutorial_2);
                case 2:
                    return LayoutFragment.newInstance(R.layout.fragment_tutorial_3);
                case 3:
                    return LayoutFragment.newInstance(R.layout.fragment_tutorial_4);
                // Any position outside 0 to 3 falls back to the first page's layout.
                default:
                    return LayoutFragment.newInstance(R.layout.fragment_tutorial_1);
            }
        }
        
        @Override
        public int getCount()
        {
            return 4;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before `super.onCreate` runs.
        keepListener = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        
        ImageView imageGradient = (ImageView)findViewById(R.id.bottom_screen_gradient);
        if(imageGradient != null)
        {
            imageGradient.setBackground(AppContext.createBottomGradient(this));
        }
        
        
        // `setStatusBarColor` exists only from API 21 (Lollipop), so older devices keep their
        // default status bar color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(AppContext.resolveColor(this, R.color.mainColor));
        }
        
        closeButton = (Button)findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The preference file and key are plain strings, so code reading the
                // `tutorial_viewed` flag must use the same names. `apply` writes it in the
                // background without blocking the tap.
                SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("tutorial_viewed", true);
                prefsEditor.apply();
                
                MyTutorial.this.finish();
            }
        });
        
        indicatorContainer = (ViewGroup)findViewById(R.id.page_indicator_container);
        pager = (ViewPager)findViewById(R.id.pager);
        pagerAdapter = new TutorialPagesAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            
            }
            
            @Override
            public void onPageSelected(int position)
            {
                // Reads children 0 to 3 of `indicatorContainer` as the dots, so the container must
                // hold exactly these dots as its first four children.
                for(int i = 0; i < 4; i++)
                {
                    ImageView view = (ImageView)indicatorContainer.getChildAt(i);
                    if(i == position)
                    {
                        view.setEnabled(true);
                    }
                    else
                    {
                        view.setEnabled(false);
                    }
                    
                    // Position 3 is the last page, where the label changes from "Pular e começar"
                    // to "Começar".
                    if(position == 3)
                    {
                        closeButton.setText("Começar");
                    }
                    else
                    {
                        closeButton.setText("Pular e começar");
                    }
                }
            }
            
            @Override
            public void onPageScrollStateChanged(int state)
            {
            
            }
        });
        
        // One page indicator dot per tutorial page; the first starts enabled
        for(int i = 0; i < 4; i++)
        {
            ImageView view = new ImageView(this);
            view.setImageResource(R.drawable.ic_page_indicator);
            float scale = getResources().getDisplayMetrics().density;
            // 10dp dots with 8dp margins on every side: at density 2.0 that is a 20px square with
            // 16px margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)( scale * 10.0f ), (int)( scale * 10.0f));
            params.setMargins((int)( scale * 8.0f ), (int)( scale * 8.0f ), (int)( scale * 8.0f ), (int)( scale * 8.0f ));
            view.setLayoutParams(params);
            view.setEnabled(true);
            // Matches the pager's starting page 0, since `onPageSelected` does not fire for the
            // first page shown.
            if(i > 0)
            {
                view.setEnabled(false);
            }
            indicatorContainer.addView(view);
        }
    }
}
