/*
 * Lets the user pick one forum from a two-level list and returns it to the caller with RESULT_OK,
 * as the forum_id and forumtitle extras. init loads the forum tree from the database on a new
 * thread and posts it to handler. The handler turns each group holding a single forum into a leaf
 * group before building the adapter. Clicking a forum or a leaf group sets the result and
 * finishes; expanding a group collapses the others.
 */
package com.obdera.jianshe.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obdera.jianshe.bbs.adapter.MyChoiesPlateAdapter;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.BoardItem;
import com.obdera.jianshe.bbs.entity.MyBoardItem;
import com.obdera.jianshe.bbs.entity.MyForumItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择版块界面
 * 
 */
public class ChoiesPlateAct extends BaseAct{
	
	private TextView titleText;
	private Button backButton;
	private ExpandableListView myPlateList;
	private MyChoiesPlateAdapter myPlateadapter;
	public InputStream in;
	public List<BoardItem> boardList;
    /**
     * Message code for the forum tree posted by init.
     */
    protected static final int START_OLDKEY = 50;
    
    /**
     * Holds the last chosen id. A leaf-group click whose title is not in child_id sends whatever
     * value it still holds, 0 at first.
     */
    private	int forum_id;
    private	String forumtitle;
    //一级目录
    private ArrayList<MyBoardItem> group = null;
    //二级目录
    private ArrayList<ArrayList<MyForumItem>> child = null;
    //存储只有一级目录的版块Id;
    private Map<String, Integer> child_id;
    public String status;
    protected static final int CHOISE_PLATE = 9;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.choiesplate);
       
        // init only starts a thread. Its result is handled on the main thread after onCreate
        // returns, so findViews has run by then.
        init();
        findViews();
        setListeners();
    }
    
    /*
     * 初始化数据
     */
    private void init(){
                new Thread() {
                    public void run() {
                        HashMap<String, Object> data = (HashMap<String, Object>) DbHelper.getForumsFromDataBase();

                        // When the database has no forums, no message is sent and the list never
                        // gets an adapter.
                        if (data != null && data.size() > 0) {
                        	Message msg = Message.obtain();
	                        msg.what = START_OLDKEY;
	                        msg.obj = data;
	                        handler.sendMessage(msg);
                        }
                    }
                }.start();
    }
    
    /**
     * find views 并设初值
     */
    private void findViews(){
    	myPlateList=(ExpandableListView)findViewById(R.id.Plate_exp);
    	titleText=(TextView)findViewById(R.id.titleTextView);
    	titleText.setText(R.string.bbs_Plate);
    	backButton=(Button)findViewById(R.id.backButton);
    	
    }
    /*
     * 刷新UI界面
     */
    private void updateUI(){
    	updateMyPlateList();
    }
    
    /**
     * 更新我的板块
     */
    private void updateMyPlateList(){
    	// Does nothing until handler has set both lists, and builds a new adapter on each call
    	// rather than notifying an existing one.
    	if(group!=null&&child!=null){
    		myPlateadapter=new MyChoiesPlateAdapter(ChoiesPlateAct.this, group, child);
    		myPlateList.setAdapter(myPlateadapter);
    	}
    }
    /*
     * 事件及监听
     */
    private void setListeners(){
    	backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
    	//子版块的点击事件
    	myPlateList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				 // Returns the chosen forum and ends the screen; returning true marks the click as
				 // handled.
				 MyForumItem item=child.get(groupPosition).get(childPosition);
				 forum_id = item.getId();
				 forumtitle = item.getTitle();
				 Intent data = new Intent();
				 data.putExtra("forum_id", forum_id);
				 data.putExtra("forumtitle", forumtitle);
				 setResult(RESULT_OK, data);
				 finish();
				return true;
			}
		});
    	//响应当一级菜单点击的时候关闭其他的 
    	myPlateList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapses every other group, so at most one group is open at a time.
				for (int i = 0; i < myPlateadapter.getGroupCount(); i++) {
					 
                    if (groupPosition != i) {
                        myPlateList.collapseGroup(i);
                    } 
                }
			}
		});
 
    	//响应一级版块的点击事件
    	myPlateList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
    	
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Groups emptied by handler are leaf groups: the click returns the group's forum
				// instead of expanding it.
				if (child.get(groupPosition).isEmpty()) {
					MyBoardItem item=group.get(groupPosition);
					forumtitle=item.getTitle();
					// child_id is keyed by the single child's title, so the group's title finds an
					// entry only when the two titles match.
					if(child_id.containsKey(forumtitle)){
							
								forum_id=child_id.get(forumtitle);
								System.out.println("一级目录的版本号id："+forum_id);
							}
					 Intent data = new Intent();
					 data.putExtra("forum_id", forum_id);
					 data.putExtra("forumtitle", forumtitle);
					 setResult(RESULT_OK, data);
					 finish();
				return true;
				} else {
					// 返回false时, onChildClick会起作用
					return false;
					} 
				
			}
		});
    	
    }
    
   private Handler handler = new Handler() {

        @SuppressWarnings("unchecked")
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case START_OLDKEY:
                HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
                group = (ArrayList<MyBoardItem>) data.get("parent");
                child = (ArrayList<ArrayList<MyForumItem>>) data.get("child");
                // For each group with exactly one forum, the forum's title and id go into child_id
                // and the list is emptied, which turns the group into a leaf. Groups with two or
                // more forums keep their lists.
                child_id=new HashMap<String, Integer>();
                for (ArrayList<MyForumItem> arr: child) {
					if(arr.size()==1){
						for (MyForumItem item: arr) {
							child_id.put(item.getTitle(), item.getId());
						}
						arr.clear();
					}
				}
                updateUI();
                break;
                
            }
        };
    };

    

}
