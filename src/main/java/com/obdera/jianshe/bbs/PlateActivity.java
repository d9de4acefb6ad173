/*
 * Shows forum sections in an expandable list, read from the local database on a worker thread and
 * handed to the main thread through the handler. Groups that held a single forum are flattened:
 * the forum's id is stored in child_id under the forum's title and the group's child list is
 * emptied. A click on such a group opens the topic list directly, while other groups expand to
 * show their forums. Opening a group collapses every other group, and clicks on forums or
 * flattened groups start TopicAct with the forum id and title.
 */
package com.obdera.jianshe.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TextView;

import com.obdera.jianshe.bbs.adapter.MyPlateAdapter;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.BoardItem;
import com.obdera.jianshe.bbs.entity.ForumItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlateActivity extends BaseAct {
    private ExpandableListView myPlateList;
	public InputStream in;
	private TextView titleText;
	private Button btnAction;
	public List<BoardItem> boardList;
	public String status;
	private ArrayList<BoardItem> group = null;
	/**
	 * Parallel to group: child.get(i) holds the forums of group.get(i), and the click handlers
	 * rely on that matching index.
	 */
	private ArrayList<ArrayList<ForumItem>> child = null; 
	private MyPlateAdapter myPlateadapter;
	/**
	 * Maps the title of each former single-child forum to its id; it is filled only in the
	 * handler.
	 */
	private Map<String,Integer> child_id;
	protected static final int START_OLDKEY = 50;
	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_OLDKEY:
				@SuppressWarnings("unchecked")
				HashMap<String,Object> data = (HashMap<String,Object>)msg.obj;
				group = (ArrayList<BoardItem>)data.get("parent");
		        child = (ArrayList<ArrayList<ForumItem>>)data.get("child");
		        //将子板块id放到HashMap中
		        child_id = new HashMap<String,Integer>();
		        for(ArrayList<ForumItem> a:child){
                	// Example: a group whose list holds one forum "A" with id 7 gives child_id
                	// {"A": 7} and an empty list, so the adapter shows that group with no
                	// children.
                	if(a.size()==1){
                		for(ForumItem f:a){
                			child_id.put(f.getTitle(), f.getId());
                		}
                		a.clear();
                	}
                }
		        updateUI();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plate);
	    // The worker thread can start before findViews runs, but its message is only handled after
	    // onCreate returns, so myPlateList exists by then.
	    init();
	    findViews();
	    setListeners();		
	}
	
	
	private void init() {
        new Thread(){
	        @SuppressWarnings("unchecked")
			@Override
	        public void run(){
	        	HashMap<String,Object> data = (HashMap<String,Object>) DbHelper.readForumsFromDataBase();
	            // With no cached data, no message is sent and the list keeps no adapter.
	            if(data != null&&data.size()>0){//说明缓存中有数据
			        Message msg = Message.obtain();
					msg.what = START_OLDKEY;
					msg.obj = data;
					handler.sendMessage(msg);
	            }
	        }
		}.start();
	}

	private void findViews(){
		myPlateList = (ExpandableListView)findViewById(R.id.Plate_exp);
		titleText = (TextView)findViewById(R.id.titlebarTextView);
		titleText.setText(R.string.bbs_Plate);
		btnAction = (Button)findViewById(R.id.actionButton);
		btnAction.setBackgroundResource(R.drawable.setting_button_selector);
		btnAction.setVisibility(View.VISIBLE);
		findViewById(R.id.logoImageView).setVisibility(View.VISIBLE);
	}
	
	
	private void updateUI() {
		updateMyPlateList();
	}
	
	
	
	private void updateMyPlateList() {
		if(group!=null&&child!=null){
    		myPlateadapter = new MyPlateAdapter(PlateActivity.this,group,child);
            myPlateList.setAdapter(myPlateadapter);
		}
	}


	private void setListeners(){
		btnAction.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();
				intent.setClass(PlateActivity.this, SettingActivity.class);
				startActivity(intent);
				
			}
		});
		
		myPlateList.setOnChildClickListener(new OnChildClickListener() 
		{
			@Override public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, 
			int childPosition, long id) 
			{ 
				ForumItem item = child.get(groupPosition).get(childPosition);
				Intent intent  = new Intent(PlateActivity.this,TopicAct.class);
				intent.putExtra("forumid", item.getId());
				intent.putExtra("forumtitle", item.getTitle());
				PlateActivity.this.startActivity(intent);
				return true; 
			}
		});
		myPlateList.setOnGroupExpandListener(new OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				int j = myPlateadapter.getGroupCount();
				// Collapsing all the other groups keeps at most one group open.
				for (int i = 0; i < j; i++) {
					if (groupPosition != i) {
						myPlateList.collapseGroup(i);
					}
				}
			}
		});
		myPlateList.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// The lookup uses the group's title, so it finds an id only when that title equals
				// the title of the single forum stored for it; otherwise the click is consumed and
				// nothing opens.
				if (child.get(groupPosition).isEmpty()) {// 如果没有子项
					String name = group.get(groupPosition).getTitle();
				    if(child_id.containsKey(name)){
				    	int forum_id = child_id.get(name);
				    	Intent intent  = new Intent(PlateActivity.this,TopicAct.class);
						intent.putExtra("forumid", forum_id);
						intent.putExtra("forumtitle", name);
						PlateActivity.this.startActivity(intent);
				    }
					return true;
				} else {
					// Returning false after this lets the list carry out its default expand or
					// collapse.
					myPlateadapter.notifyDataSetInvalidated();
				}
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports every key as unhandled instead of processing it here.
		return false;
	}
}
