/*
 * Shows the goods list under a horizontal category bar, loading both from the shop server.
 * Creating the view puts a local "all" entry in the bar and requests the remote categories. When
 * they arrive, a handler message selects entry 0, which clears the list and loads page 1 for the
 * current type. Pull-to-refresh reloads from page 1, and load-more fetches the next page; both
 * share the page counter and checkType that uploadData sends. Owner accounts can swipe a row to
 * delete it on the server, and tapping a row opens the order screen for that good.
 */
package com.galranex.pay.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.galranex.pay.R;
import com.galranex.pay.activity.AddGoodsActivity;
import com.galranex.pay.activity.OrderMoneyActivity;
import com.galranex.pay.adapter.GoodsAdapter;
import com.galranex.pay.adapter.GoodsClassAdapter;
import com.galranex.pay.bean.GoodsDataBean;
import com.galranex.pay.bean.HomeClassDataBean;
import com.galranex.pay.dialog.HttpLoading;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.DensityUtil;
import com.galranex.pay.util.SharedUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsFragment extends BaseFragment  {
	private View view;
	 RefreshLayout refreshLayout;

	private List<HomeClassDataBean> classList = new ArrayList<>();
	private GoodsClassAdapter classAdapter;
	private RecyclerView recycler;
	private GoodsAdapter adapter;
	private List<GoodsDataBean> list = new ArrayList<>();
	private SwipeMenuListView smlv;
	/**
	 * Category id sent as the goods filter; empty means the "all" entry.
	 */
	private String checkType = "";
	private RelativeLayout tv_add_btn;


	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater,  @Nullable ViewGroup container,  @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_goods, null);
        initView();
		initClick();

		// typelist has no initializer, so it is created here; initAdapter and gettitleData both
		// add to it.
		if (typelist == null){
			typelist = new ArrayList<>();
		}
		// initAdapter must run before gettitleData, because the response callback notifies
		// classAdapter and then selects entry 0.
		initAdapter();
		gettitleData();
		return view;
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, so setChecked runs there
	 * whichever thread sends message 0.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 0:
					setChecked(0);
					break;
			}
		}
	};

    private void initView() {
		refreshLayout = view.findViewById(R.id.refreshLayout);
		tv_add_btn = view.findViewById(R.id.tv_add_btn);

		recycler = view.findViewById( R.id.recycler);
			smlv = view.findViewById( R.id.smlv);

		// Load-more only starts on a manual pull, and never while the rows do not fill the screen.
		refreshLayout.setEnableAutoLoadMore(false);
		refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh( final RefreshLayout refreshLayout) {
				// The reload starts 1000 ms after the pull; load-more below waits 2000 ms.
				refreshLayout.getLayout().postDelayed(new Runnable() {
					@Override
					public void run() {
						myrefresh();

					}
				}, 1000);
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(final RefreshLayout refreshLayout) {
				refreshLayout.getLayout().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The page is advanced before the request because uploadData reads the
						// field.
						page= page+1;
						getviewData();
					}
				}, 2000);
			}
		});
    }

	/**
	 * The list is emptied and redrawn first so rows of another category do not stay visible; page
	 * 1 makes getviewData treat the answer as a refresh.
	 */
	private void myrefresh() {
		list.clear();
		adapter.notifyDataSetChanged();
		page =1;
		getviewData();

	}

	private void gettitleData() {
		// Only code "10000" adds categories; other codes or unparseable text leave the bar as it
		// is.
		String postUrl = "https://shop.example/index.php/Uapi/index/index/do/home/ac/get_goods_type";
		HttpClient client = new HttpClient();
		client.post("获取商品分类", postUrl, uploadData(0), new HttpClient.OnResponseListener() {
			@Override
			public void onResponse(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);

					if (jsonObject.optString("code").equals("10000")) {
						JSONArray array = jsonObject.optJSONArray("data");
						// Each category becomes a string map appended after the "all" entry;
						// "ischecked" "0" is unselected, and setChecked flips one entry to "1".
						for (int i=0;i<array.length();i++){
							JSONObject object = array.optJSONObject(i);
							Map<String,String> itemmap = new HashMap<>();
							itemmap.put("id",object.optString("id"));
							itemmap.put("uid",object.optString("uid"));
							itemmap.put("status",object.optString("status"));
							itemmap.put("pid",object.optString("pid"));
							itemmap.put("name",object.optString("name"));
							itemmap.put("name_en",object.optString("name_en"));
							itemmap.put("addtime",object.optString("addtime"));
							itemmap.put("updatetime",object.optString("updatetime"));
							itemmap.put("note",object.optString("note"));
							itemmap.put("icon",object.optString("icon"));
							itemmap.put("ischecked","0");
							typelist.add(itemmap);
						}

						classAdapter.notifyDataSetChanged();
						// Each category load ends by selecting entry 0 and reloading the list for
						// whatever checkType holds.
						handler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Passing 1 adds the type filter; the category request passes 0, sending no type but still
	 * page and count. For staff, uid carries the stored eid and the logged-in uid goes as upid.
	 * Missing prefs default to empty strings.
	 */
	private RequestParameters uploadData(int i) {
		final String uid = SharedUtils.getStringPrefs(getActivity(), "uid", "");
		final String token = SharedUtils.getStringPrefs(getActivity(), "token", "");
		RequestParameters parameters = new RequestParameters();
		boolean staff = Login.isStaff(getActivity());
		if (staff) {
			final String eid = SharedUtils.getStringPrefs(getActivity(), "eid", "");
			parameters.put("uid", eid);
			parameters.put("upid", uid);
		}else {
			parameters.put("uid", uid);
		}

		parameters.put("token", token);
		if (i == 1) {
			parameters.put("type", checkType);
		}
		// Sent as decimal strings, e.g. page 3 and count 10 become "3" and "10".
		parameters.put("page",""+page);
		parameters.put("count",""+count);

		return parameters;
	}

	private int page = 1;
	private int count = 10;
	/**
	 * Appends one page of goods to list. The loading dialog is closed first in the callback,
	 * whatever the result.
	 */
	private void getviewData() {
		final HttpLoading loading = new HttpLoading(getActivity());
		String postUrl = "https://shop.example/index.php/Uapi/index/index/do/goods/ac/index";
		HttpClient client = new HttpClient();
		client.post("获取商品信息", postUrl, uploadData(1), new HttpClient.OnResponseListener() {
			@Override
			public void onResponse(String result) {
				loading.closeDialog();
				boolean loaded = false;
				try {
					JSONObject jsonObject = new JSONObject(result);

					if (jsonObject.optString("code").equals("10000")) {
						JSONObject data = jsonObject.optJSONObject("data");
						// Total number of goods across all pages, used to stop load-more.
						int total = data.optInt("total");
						Gson gson = new Gson();

						JSONArray array = data.optJSONArray("result");
						for (int i=0;i<array.length();i++){
							String json= array.optString(i);
							GoodsDataBean bean = gson.fromJson(json,GoodsDataBean.class);

							list.add(bean);

						}
						adapter.notifyDataSetChanged();
						// A page 1 answer ends the refresh and re-enables load-more that an
						// earlier last page turned off; other pages end the load-more.
						if (page == 1){
							refreshLayout.setNoMoreData(false);
							refreshLayout.finishRefresh();
						}else{
							refreshLayout.finishLoadMore();
						}
						// With total 23 and count 10, the list holds 23 after page 3 and load-more
						// stops.
						if (list.size() >= total) {
							refreshLayout.setNoMoreData(true);
						}
						loaded = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A failed page is released and asked for again on the next pull.
				if (!loaded) {
					page--;
					// Both finish calls are made because the failed request may have come from
					// either gesture.
					refreshLayout.finishRefresh();
					refreshLayout.finishLoadMore();
				}
			}
		});
	}

	/**
	 * Category entries as string maps. Index 0 is always the local "all" entry with id "-1", since
	 * initAdapter and newClass add it first.
	 */
	private List<Map<String,String>> typelist;
	/**
	 * Marks exactly one entry checked and reloads the list from page 1; position must lie within
	 * typelist.
	 */
	private void setChecked(int position) {
		for (int i=0;i<typelist.size();i++){
			typelist.get(i).put("ischecked","0");
		}
		typelist.get(position).put("ischecked","1");
		classAdapter.notifyDataSetChanged();
		myrefresh();
	}
	//设置适配器和点击侦听
	private void initAdapter() {
		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recycler.setLayoutManager(manager);
		
		// The id "-1" is what the click handler maps to an empty checkType.
		Map<String,String> itemmap = new HashMap<>();
			itemmap.put("id","-1");
			itemmap.put("name","全部");
			itemmap.put("ischecked","0");
			typelist.add(itemmap);

		classAdapter = new GoodsClassAdapter(getActivity(), typelist);
		recycler.setAdapter(classAdapter);
		
		classAdapter.setOnGoodClassClick(new GoodsClassAdapter.OnGoodsClassItemOnclilinstener() {
			@Override
			public void click(int position) {
				Map<String,String> itemmap = typelist.get(position);
				if (itemmap.get("id").equals("-1")){
					checkType = "";
				}else {
					checkType = itemmap.get("id");
				}

				setChecked(position);
			}
		});

		adapter = new GoodsAdapter(getActivity(), list);
		smlv.setAdapter(adapter);
		// position indexes list directly, so it relies on list and adapter rows matching.
		smlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), OrderMoneyActivity.class);
				intent.putExtra("goods_id", list.get(position).getId());
				intent.putExtra("name", list.get(position).getGoods_name());
				getActivity().startActivity(intent);

			}
		});

		// Only non-staff accounts get the swipe delete menu; staff rows have none.
		boolean staff = Login.isStaff(getActivity());
		if (!staff) {
			SwipeMenuCreator creator = new SwipeMenuCreator() {
				@Override
				public void create(SwipeMenu menu) {
					SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
					deleteItem.setBackground(R.drawable.layer_delete);
					deleteItem.setWidth(DensityUtil.dip2px(getActivity(), 102));
					deleteItem.setIcon(R.mipmap.goods_delete);
					menu.addMenuItem(deleteItem);

				}
			};
			smlv.setMenuCreator(creator);
			smlv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
					//参数index是点击menu子项的位子
					switch (index) {
						// Index 0 is the only menu item, the delete button.
						case 0:
							Logger.e("  position=  " + position);

							// Position and id are kept in fields so the response callback removes
							// the same row; a second delete before the first answer overwrites
							// them.
							delP = position;
							delId = list.get(position).getId();
							goodsDeleteHttp();

							break;
					}
					return true;
				}
			});
		}
	}

	private void initClick() {
		tv_add_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), AddGoodsActivity.class);
				// Request code 2001 is matched in onActivityResult.
				startActivityForResult(intent,2001);
			}
		});

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so any return from the add screen reloads the categories, and
		// through the handler the list from page 1.
		if (requestCode == 2001) {
			checkType = "";
			page = 1;
			newClass();
		}
	}

	/**
	 * Sizes the list to 100 dp per row, e.g. 5 goods give the pixel value of 500 dp.
	 */
	private void setOrderH() {
		int h = DensityUtil.dip2px(getActivity(),100);
		RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) smlv.getLayoutParams();
		params.height = h*list.size();
		smlv.setLayoutParams(params);
	}
	
	/**
	 * Resets the filter to "all" and reloads; the view must exist, since setChecked uses typelist
	 * and classAdapter.
	 */
	public void Refresh(){
		super.Refresh();
		checkType = "";
		setChecked(0);
	}

	/**
	 * Rebuilds the bar from scratch: old entries are dropped, "all" is re-added and the categories
	 * are fetched again, whose answer then selects entry 0.
	 */
	public void newClass(){
		typelist.clear();
		Map<String,String> itemmap = new HashMap<>();
		itemmap.put("id","-1");
		itemmap.put("name","全部");
		itemmap.put("ischecked","0");
		typelist.add(itemmap);
		gettitleData();
	}

	/**
	 * Same identity parameters as uploadData plus the id of the good to delete from delId, without
	 * page fields.
	 */
	private RequestParameters uploadDelete() {
		final String uid = SharedUtils.getStringPrefs(getActivity(), "uid", "");
		final String token = SharedUtils.getStringPrefs(getActivity(), "token", "");
		RequestParameters parameters = new RequestParameters();
		boolean staff = Login.isStaff(getActivity());
		if (staff) {
			final String eid = SharedUtils.getStringPrefs(getActivity(), "eid", "");
			parameters.put("uid", eid);
			parameters.put("upid", uid);
		}else {
			parameters.put("uid", uid);
		}
		parameters.put("id", delId);
		parameters.put("token", token);
		return parameters;
	}

	private int delP;
	private String delId;
	private final String DELETE_URL="https://shop.example/index.php/Uapi/index/index/do/Goods/ac/del";
	private void goodsDeleteHttp() {
		final HttpLoading loading = new HttpLoading(getActivity());
		HttpClient httpClient = new HttpClient();
		httpClient.post("删除商品", DELETE_URL, uploadDelete(), new HttpClient.OnResponseListener() {
			@Override
			public void onResponse(String result) {
				loading.closeDialog();
				// A result of exactly "Error" is ignored without a message; other text is parsed,
				// and here the code is compared as the int 10000.
				if (!result.equals("Error")){
					try {
						JSONObject jsonObject = new JSONObject(result);
						if(jsonObject.optInt("code")==10000){
							Toast.makeText(getActivity(), jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
							// The row is removed locally only after the server confirms, by the
							// position stored in delP.
							list.remove(delP);
							adapter.notifyDataSetChanged();
						}else {
							Toast.makeText(getActivity(), jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
