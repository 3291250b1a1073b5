/*
 * Inflates a layout, makes it the installer's content, records its id and gives every Button in it
 * the installer's click listener. For the space-info and download-question layouts, it also fills
 * in sizes in megabytes. It touches views, so it has to run on the UI thread.
 */
package com.solsatra.android.ANMP.game.installer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solsatra.android.ANMP.game.R;

// puts one of the installer's screens up, with its buttons and sizes
class LayoutRunnable implements Runnable
{
    private final GameInstaller installer;
    private final int layoutId;
    private final Context context;
    private View screen;
    
    LayoutRunnable(GameInstaller installer, int layoutId, Context context)
    {
        this.installer = installer;
        this.layoutId = layoutId;
        this.context = context;
    }
    
    public void run()
    {
        screen = View.inflate(context, layoutId, null);
        installer.setContentView(screen);
        // Lets the installer tell which screen is showing.
        installer.lastLayoutId = layoutId;
        listen(screen);
        
        if (layoutId == R.layout.gi_layout_sd_space_info)
        {
            setSize(R.id.tv_ly_sd_space_info_needed, R.string.gi_sd_space_needed, installer.requiredSpaceMb);
            setSize(R.id.tv_ly_sd_space_info_free, R.string.gi_sd_space_free, installer.freeSpaceMb);
        }
        else if (layoutId == R.layout.gi_layout_download_files_question)
        {
            // Bytes are turned into megabytes by shifting right 20 and adding one. For example,
            // 5,000,000 bytes shift to 4 and show as 5, and exactly 4 MiB also shows as 5.
            setSize(R.id.tv_ly_download_files_question, R.string.gi_download_files_question,
                    (GameInstaller.m_iRealRequiredSize >> 20) + 1);
        }
    }
    
    private void listen(View view)
    {
        // Nested layouts are searched recursively, so buttons at any depth get the listener.
        if (view instanceof Button)
        {
            view.setOnClickListener(installer.clickListener);
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                listen(group.getChildAt(i));
        }
    }
    
    /**
     * The number is put into the string resource through getFormattedString. viewId must name a
     * TextView in the current screen, or the cast fails.
     */
    private void setSize(int viewId, int resId, int mb)
    {
        ((TextView) screen.findViewById(viewId)).setText(installer.getFormattedString(resId, null, String.valueOf(mb)));
    }
}
