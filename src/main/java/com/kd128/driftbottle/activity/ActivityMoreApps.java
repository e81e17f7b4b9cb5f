/*
 * Lists downloadable apps. MoreAppsLoadTask fills appList, which MoreAppsAdapter shows in the list
 * view. Tapping a row starts AppDownloadService with the app's "url" as "appurl" and a
 * notification title built from "正在下载" plus the app name. A long press is not consumed.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kd128.base.AppDownloadService;
import com.kd128.driftbottle.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 更多应用
 */
public class ActivityMoreApps extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    MoreAppsAdapter appAdapter;
    /**
     * 应用列表实例
     */
    List appList = new ArrayList();
    private ListView listView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.general_friend_list);
        this.findViewById(R.id.title_back_button).setOnClickListener(this);
        listView = (ListView)this.findViewById(R.id.chat_message_listview);
        // Image loading pauses during fling scrolling and continues during normal touch scrolling.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        appAdapter = new MoreAppsAdapter(this, this);
        listView.setAdapter(appAdapter);
        this.loadApps();
    }

    void loadApps() {
        new MoreAppsLoadTask(this).executeTask(new Void[] {});
    }

    @Override
    public void onClick(View v) {
       if(v.getId() == R.id.title_back_button){
           this.finish();
           this.overridePendingTransition(R.anim.activity_slide_right_in,R.anim.activity_slide_right_out);
       }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed and starts no action.
        return false;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        JSONObject json = (JSONObject) appList.get(position);

        String name = json.optString("name");
        // optString gives an empty string when "url" is missing, and the service is still started
        // with it.
        String url = json.optString("url");
        Intent intent = new Intent(this, AppDownloadService.class);
        intent.putExtra("appurl", url);
        intent.putExtra("title", "正在下载" + name);
        startService(intent);
    }
}
