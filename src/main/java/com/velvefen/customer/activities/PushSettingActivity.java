/*
 * Lets the user tick which push topics to receive from a list passed in the launching intent. The
 * initial ticks come from MyApplication.topics, a string in Arrays.toString form. Each tap
 * rebuilds that string from the checked rows, saves it to preferences and to MyApplication, and
 * sends the checked set as JPush tags through TagAliasOperatorHelper.
 */
package com.velvefen.customer.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.jpush.TagAliasOperatorHelper;
import com.velvefen.customer.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * 推送设置：勾选要接收的推送主题
 */
public class PushSettingActivity extends AppCompatActivity {
    private String[] topics;
    private ListView topicList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_setting);
        // A missing extra becomes an empty array, so the adapter and the loops below still get a
        // non-null list.
        topics = getIntent().getStringArrayExtra("topics");
        if (topics == null) {
            topics = new String[0];
        }
        // Reverses Arrays.toString: "[news, sale]" gives news and sale. "[]" gives one empty
        // string, which matches no non-empty topic, so no row starts checked.
        List<String> subscribed = Arrays.asList(MyApplication.topics.replace("[", "").replace("]", "").split(", "));
        topicList = (ListView) findViewById(R.id.topic_list);
        topicList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, topics));
        for (int i = 0; i < topics.length; i++) {
            topicList.setItemChecked(i, subscribed.contains(topics[i]));
        }
        topicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every tap resends the full checked set, not just the row that changed.
                subscribeChecked();
            }
        });
    }

    //重新订阅勾选的主题，全部取消时清除tag
    private void subscribeChecked() {
        List<String> checked = new ArrayList<String>();
        // The ListView toggles the tapped row before calling onItemClick, so these positions
        // already hold the new state. Rows never touched read as false.
        SparseBooleanArray positions = topicList.getCheckedItemPositions();
        for (int i = 0; i < topics.length; i++) {
            if (positions.get(i)) {
                checked.add(topics[i]);
            }
        }
        // Saved in the same "[a, b]" form that onCreate parses. With nothing checked it is "[]".
        String subscribed = Arrays.toString(checked.toArray());
        SharedPreferenceUtil.putString("topics", subscribed);
        MyApplication.topics = subscribed;

        TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
        // Action 4 clears every tag and action 2 replaces them with the given set, matching
        // ACTION_CLEAN and ACTION_SET in TagAliasOperatorHelper. On the clean path the tags field
        // is filled but not read.
        tagAliasBean.action = checked.isEmpty() ? 4 : 2;
        tagAliasBean.tags = new HashSet<String>(checked);
        tagAliasBean.isAliasAction = false;
        TagAliasOperatorHelper.getInstance().handleAction(MyApplication.getInstance(), 100, tagAliasBean);
    }
}
