/*
 * Shows goods categories as checkable chips and lets non-staff users delete one with a long press.
 * A tap forwards its position to the listener unless a long press is in progress. A long press on
 * a category that has an id opens a confirm dialog. Confirming posts a delete request, and the
 * result code decides whether the row is removed, the user is sent to login, or a warning says the
 * category still has goods. The isLong flag ties the long-press, click and dialog handlers
 * together.
 */
package com.galranex.pay.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.galranex.pay.R;
import com.galranex.pay.bean.HomeClassDataBean;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.SharedUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeClassAdapter extends RecyclerView.Adapter<HomeClassAdapter.ClassViewHolder> {

    private Context context;
    private List<HomeClassDataBean> list;


    /**
     * Set when a long press opens the dialog and cleared by either dialog button; while it is set,
     * taps are not forwarded.
     */
    private boolean isLong = false;
    private final String DELETE_CLASS_URL = "https://pay.example/index.php/Uapi/index/index/do/GoodsType/ac/del";
    public HomeClassAdapter(Context context, List<HomeClassDataBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ClassViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_class, parent, false);
        return new ClassViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ClassViewHolder holder, final int position) {
        holder.tvClass.setText(list.get(position).getName());
        holder.tvClass.setChecked(list.get(position).isC());

        // Staff accounts get no long-press handler, so they can only select categories.
        boolean isStaff = Login.isStaff(context);

        if (!isStaff) {
            holder.tvClass.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (list.get(position).getId() != null) {
                        isLong = true;
                        deleteClassDialog(position);
                    }
                    // Returning false means the click is still delivered when the press ends.
                    // isLong, set just before, keeps that click from reaching the listener.
                    return false;
                }
            });
        }

        holder.tvClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLong && listener != null) {
                    listener.lister(position);
                }
            }
        });

    }


    private void deleteClassDialog(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("是否删除该分类");
        // The dialog can close only through a button, and each button clears isLong; a dialog
        // dismissed any other way would leave taps blocked.
        dialog.setCancelable(false);
        // The negative button, labelled yes, runs the delete; the positive button, labelled no,
        // only closes the dialog.
        dialog.setNegativeButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteClassHttp(position);
                isLong = false;
                dialog.setCancelable(true);
            }
        });
        dialog.setPositiveButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                isLong = false;
                dialog.setCancelable(true);
            }
        });
        dialog.show();
    }

    /**
     * Reads uid and token from shared preferences, using empty strings when they are absent, and
     * sends pid "-1" with the id of the category at this position.
     */
    private RequestParameters uploadClassDelete(int position) {
        String uid = SharedUtils.getStringPrefs(context, "uid", "");
        String token = SharedUtils.getStringPrefs(context, "token", "");

        RequestParameters parameters = new RequestParameters();
        parameters.put("uid", uid);
        parameters.put("token", token);
        parameters.put("pid", "-1");
        parameters.put("id", list.get(position).getId());
        return parameters;
    }

    private void deleteClassHttp(final int position) {
        HttpClient httpClient = new HttpClient();
        httpClient.post("删除分类", DELETE_CLASS_URL, uploadClassDelete(position), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String string) {
                // The string "Error" marks a failed request and is skipped; any other response is
                // parsed as JSON.
                if (!string.equals("Error")) {
                    try {
                        JSONObject json = new JSONObject(string);
                        int code = json.optInt("code");

                        // 10000 means success, 10002 an invalid login and 10005 a category that
                        // still holds goods. Other codes and JSON parse failures change nothing.
                        if (code == 10000) {
                            Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                            // Removes the row at the position captured when the dialog opened.
                            // notifyDataSetChanged then rebinds the remaining rows with fresh
                            // positions.
                            list.remove(position);
                            notifyDataSetChanged();
                        } else if (code == 10002) {
                            Login.loginError(context);
                        } else if (code == 10005) {
                            Toast.makeText(context, "删除失败，该分类下存在商品", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ClassViewHolder extends RecyclerView.ViewHolder {
        private CheckBox tvClass;

        public ClassViewHolder(View itemView) {
            super(itemView);
            tvClass = itemView.findViewById(R.id.tv_class);
        }
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void lister(int position);
    }
}
