/*
 * Shows the camera's file list and the phone's downloaded files, switching between a pull-down
 * paged list fed by the camera API and a grid built from the local download folder. Camera lists
 * come back on worker threads through messageHandler, which stores result and htmlStringBuilder
 * and calls showVideoList; the outcomes of paging, refresh and deletes reach the screen through
 * msgHandler. Local files are scanned by FilesThread with the Playlist helper, sorted, and handed
 * to the grid adapter on SHOW_FILE_COMPLETE. The isPhone checkbox picks grid or list, and
 * multi_select turns on the selection used by the delete button. Tapping a file opens FileActivity
 * for a result, and a RESULT_OK reply removes the tapped entry from the list on screen.
 */
package com.welnorel.procam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnorel.procam.adapter.FilesGridAdapter;
import com.welnorel.procam.adapter.FilesListAdapter;
import com.welnorel.procam.api.NovaTekApi;
import com.welnorel.procam.helpers.AppContext;
import com.welnorel.procam.impapi.AmbaApiInterface;
import com.welnorel.procam.models.FilesModels;
import com.welnorel.procam.utils.Constants;
import com.welnorel.procam.utils.FileComparator;
import com.welnorel.procam.utils.FileUtil;
import com.welnorel.procam.utils.HDCamUtils;
import com.welnorel.procam.utils.Logi;
import com.welnorel.procam.utils.ToastUtils;
import com.welnorel.procam.utils.Utils;
import com.welnorel.procam.views.PullDownListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class FilesListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullDownListView.OnRefreshListioner {
    static final int MENU_SET_MODE = 0;
    /**
     * The entry last opened in FileActivity; onActivityResult removes this same object from the
     * visible list when the reply is RESULT_OK.
     */
    FilesModels mCurrentFile;
    public static final int NOFILES = 1111;
    public static final String STATUS_BAR_UPDATA_CLICK_ACTION = "com.android.update.list";
    public static final String STATUS_BAR_CLEAR_CLICK_ACTION = "com.android.clear.list";
    /**
     * Codes handled by msgHandler for the delete flow: success with counts, failure, showing the
     * progress dialog and relabelling it.
     */
    public static final int DELECT_FILE_SUCCES_LIST = 107;
    public static final int DELECT_FILE_ERROR_LIST = 108;
    public static final int SHOW_PD = 109;
    /**
     * Request code for FileActivity, matched in onActivityResult.
     */
    public static final int SHOW_FILE_REQUEST = 1000;
    public static final int DELETE_RETURN = 106;
    /**
     * Value of the "state" key in messageHandler's bundle that makes it display the camera list
     * through showVideoList.
     */
    public static final int TASK_LOOP_COMPLETE = 100;
    private static final int TASK_UPDATE_COMPLETE = 101;
    private static final int TASK_REFRESH_COMPLETE = 102;
    private static final int SHOW_NULL = 105;
    public static final int DISMISS_PD = 110;
    public static final int CHANGE_NULL = 111;
    private static final int SHOW_FILE_COMPLETE = 104;
    /**
     * Phone-side files, rebuilt by FilesThread on a worker thread and read on the main thread by
     * grid clicks and onActivityResult.
     */
    List<FilesModels> mLocalFiles;
    PullDownListView mPullDownView;
    private ListView mListView;
    private ProgressDialog pd;
    private Playlist mPlaylist = null;
    /**
     * A freshly loaded list shorter than one page turns load-more off; for example 7 entries
     * against 10 calls setMore(false).
     */
    private int rowPerPage = 10;
    /**
     * Reset to 0 by onRefresh and raised by one before each onLoadMore fetch, which passes it to
     * HDCamUtils.listAddItem.
     */
    private int currentPageIndex = 0;
    private boolean bEndofFile = false;
    /**
     * Static, so the list outlives a single activity instance; each messageHandler message
     * replaces it with the bundle's "result" value.
     */
    private static List<FilesModels> result = new ArrayList<FilesModels>();
    /**
     * The list the list adapter shows and that list clicks index into; showVideoList points it at
     * the same object as result.
     */
    private static List<FilesModels> resultList = new ArrayList<FilesModels>();
    private boolean isMultiSelect = false;
    private ImageButton back_main;
    private LinearLayout is_phone_liner;
    private ImageButton down_setting;// 设置界面
    private TextView textplease;
    /**
     * Rebuilt from each messageHandler message's "sb" value and passed to HDCamUtils.listAddItem
     * when the next page is loaded.
     */
    private static StringBuilder htmlStringBuilder;
    public static FilesListActivity instance = null;
    FilesListAdapter mFilesAdapter;
    private CheckBox isPhone;// 样式
    private CheckBox multi_select;// 多选
    GridView gridView;
    FilesGridAdapter mfFilesGridAdapter;
    private ImageButton multi_select_delete_ibtn;// 删除
    private ProgressDialog mDialog;
    /**
     * Chosen in initView by AppContext.getApiVersion; a NovaTekApi instance skips the page-size
     * check after a refresh and keeps its own resultList when multi-select is toggled.
     */
    AmbaApiInterface api;

    /**
     * Runs on the main thread; for the delete codes arg1 and arg2 carry counts. Every message ends
     * with setLoadingNow(false), so any code, NOFILES included, clears the pull-down loading flag.
     */
    private Handler msgHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int state = msg.what;
            int arg1 = msg.arg1;
            int zong = msg.arg2;
            switch (state) {
                case TASK_UPDATE_COMPLETE:
                    mPullDownView.onLoadMoreComplete();
                    // addCount enlarges the number of rows the adapter shows and returns the new
                    // count, which is compared with the full list size below.
                    int num = mFilesAdapter.addCount();
                    // Once the adapter's shown count reaches the full list size, the pager is told
                    // there is nothing more to load; the flag stays true until the next list
                    // arrives in showVideoList.
                    if (num == resultList.size()) {
                        bEndofFile = true;
                    }
                    if (bEndofFile) {
                        mPullDownView.setMore(false);
                    } else {
                        mPullDownView.setMore(true);
                    }
                    mFilesAdapter.notifyDataSetChanged();
                    break;
                case TASK_REFRESH_COMPLETE:
                    mPullDownView.onRefreshComplete();
                    // A NovaTekApi instance leaves the load-more state as it was.
                    if (api instanceof NovaTekApi) {
                    } else {
                        // Fewer entries than one page, e.g. 6 against 10, means there is no next
                        // page to offer.
                        if (result.size() < rowPerPage) {
                            mPullDownView.setMore(false);
                        } else {
                            mPullDownView.setMore(true);

                        }
                    }
                    // Both adapters are notified because either the grid or the list may be the
                    // visible one.
                    mfFilesGridAdapter.notifyDataSetChanged();
                    mFilesAdapter.notifyDataSetChanged();
                    break;
                case SHOW_NULL:
                    textplease.setText(R.string.Please_check);
                    break;
                case DELETE_RETURN:
                    // 删除后重新加载本地文件
                    refreshGridView();
                    break;
                case DELECT_FILE_SUCCES_LIST:
                    mFilesAdapter.removeChoose();
                    mDialog.dismiss();
                    // arg1 counts the files deleted and arg2 those asked for.
                    Toast.makeText(FilesListActivity.this, getString(arg1 < zong ? R.string.delect_error : R.string.delect_success), Toast.LENGTH_SHORT).show();
                    break;
                case DELECT_FILE_ERROR_LIST:
                    mDialog.dismiss();
                    Toast.makeText(FilesListActivity.this, R.string.delect_error, Toast.LENGTH_SHORT).show();
                    break;
                case SHOW_PD:
                    // Each SHOW_PD builds a new dialog into mDialog, so later CHANGE_NULL and
                    // delete results act on this newest one.
                    mDialogProgressDialog();
                    mDialog.show();
                    break;
                case CHANGE_NULL:
                    // The label is built from arg2 placed between the two strings, e.g. a count of
                    // 4 lands between "deleting" and "files".
                    mDialog.setMessage(getString(R.string.deleting) + zong + getString(R.string.files));
                    break;
                case NOFILES:
                    ToastUtils.showShort(FilesListActivity.this, R.string.nofiles);
                    break;
            }
            mPullDownView.setLoadingNow(false);
        }
    };
    /**
     * Every message overwrites htmlStringBuilder and result from its bundle before state is
     * checked, including the SHOW_FILE_COMPLETE message that FilesThread sends with only a "state"
     * key.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle mdata = msg.getData();
            int state = mdata.getInt("state");
            htmlStringBuilder = new StringBuilder();
            htmlStringBuilder.append(mdata.get("sb"));
            result = (ArrayList<FilesModels>) mdata.getSerializable("result");
            switch (state) {
                case TASK_LOOP_COMPLETE:
                    /***** 获取文件列表 *****/
                    showVideoList();
                    // The list progress dialog is dismissed only while isdimss is set.
                    if (isdimss) {
                        pd.dismiss();
                    }
                    break;
                case SHOW_FILE_COMPLETE:
                    Logi.x("mLocalFiles       --" + mLocalFiles.size());
                    // An empty local list empties the grid too; the "no files" toast is sent from
                    // showLocalList.
                    mfFilesGridAdapter.setDataChange(mLocalFiles);
                    pd.dismiss();
                    break;
            }
        }
    };
    /**
     * Gates the pd dismissal after a camera list arrives.
     */
    boolean isdimss = true;

    /**
     * AppContext.mBuuton decides between showing the file views and the prompt in textplease.
     * refresh() calls this method again, so it runs on launch and also on restart in list mode;
     * initView must run first because it sets isPhone from Constants.isList, which this method
     * reads.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.files_list);
        instance = this;
        initView();
        if (AppContext.mBuuton) {
            loadPVList();
            textplease.setVisibility(View.GONE);
            if (isPhone.isChecked()) {
                gridView.setVisibility(View.VISIBLE);
                mPullDownView.setVisibility(View.GONE);
            } else {
                mPullDownView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
        } else {
            textplease.setVisibility(View.VISIBLE);
            mPullDownView.setVisibility(View.GONE);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(STATUS_BAR_UPDATA_CLICK_ACTION);
        filter.addAction(STATUS_BAR_CLEAR_CLICK_ACTION);
    }

    /**
     * Builds a fresh spinner dialog with the loading text; the caller decides when to show it.
     */
    private void mDialogProgressDialog() {
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(getString(R.string.loading));
    }

    /**
     * Shows the grid and starts a local scan; pd is created before the thread starts so
     * showLocalList and messageHandler have a dialog to dismiss. Unchecking multi_select fires its
     * listener, which hides the delete button and ends multi-select.
     */
    private void refreshGridView() {
        textplease.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.VISIBLE);
        mPullDownView.setVisibility(View.GONE);
        pd = HDCamUtils.showProgressDialog(this);
        FilesThread mThread = new FilesThread(messageHandler, mLocalFiles);
        mThread.start();
        multi_select.setChecked(false);
        mfFilesGridAdapter.removeChoose();
    }

    private void loadPVList() {
        // pd may still hold a shown dialog (the grid's, when the screen opens in grid mode), so it
        // is dismissed before being replaced.
        if (pd != null) {
            pd.dismiss();
        }
        // The list dialog stays up until messageHandler handles TASK_LOOP_COMPLETE.
        pd = HDCamUtils.showProgressDialogList(this);
        HDCamUtils.bFormat = false;// 查看文件列表过程中不可以格式化
        // When result and resultList are the same object, clearing here also empties the list the
        // adapter was showing.
        if (result != null) {
            result.clear();
        }
        new Thread() {
            public void run() {
                Logi.x("ggggggggggggggggggggggggggggggg555ghhh");
                // api.getFileList receives messageHandler, whose TASK_LOOP_COMPLETE case displays
                // the list.
                api.getFileList(messageHandler);
            }
        }.start();
    }

    /**
     * Worker that rebuilds mLocalFiles from the download folder and then posts SHOW_FILE_COMPLETE
     * to the handler it was given.
     */
    private class FilesThread extends Thread {
        private Handler mHandler = null;
        private List<FilesModels> mList;

        public FilesThread(Handler handler, List<FilesModels> list) {
            mHandler = handler;
            this.mList = list;
        }

        public void run() {
            if (mLocalFiles == null) {
                mLocalFiles = new ArrayList<FilesModels>();
            } else {
                // mList is the same object as mLocalFiles when started from refreshGridView, so
                // clearing here drops the old entries before the scan appends the new ones.
                mLocalFiles.clear();
            }
            // Returns the list it appended to, or null if the scan threw; showLocalList skips a
            // null list.
            mLocalFiles = mPlaylist.getFileListForSimpleAdapter(mList, HDCamUtils.getFilePath() + "/");
            Logi.x("mLocalFiles  + " + mLocalFiles.size());
            // Sorting runs here on the worker thread, before the grid receives the list.
            showLocalList();
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("state", SHOW_FILE_COMPLETE);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * A null list is skipped; an empty one dismisses pd and posts NOFILES; otherwise the files are
     * sorted with FileComparator's default ordering.
     */
    private void showLocalList() {
        if (mLocalFiles != null) {
            int max = mLocalFiles.size();
            if (max == 0) {
                pd.dismiss();
                msgHandler.sendEmptyMessage(NOFILES);
            } else {
                FileComparator fComparator = new FileComparator();
                Collections.sort(mLocalFiles, fComparator);
            }
        }
    }

    /**
     * Called on the main thread from messageHandler. The list is sorted by name, and even an empty
     * list still gets the adapter and click listener installed below.
     */
    private void showVideoList() {
        Logi.x("result.size()" + result.size());
        if (result.size() > 0) {
            FileComparator fComparator = new FileComparator();
            fComparator.setCompareByName(true);
            Collections.sort(result, fComparator);
        } else {
            msgHandler.sendEmptyMessage(NOFILES);
        }

        // resultList becomes the same object as result, so items later added to resultList by
        // load-more also appear in result.
        resultList = result;

        // A new list drops the rows chosen in the old one, as their positions no longer match.
        mFilesAdapter.removeChoose();
        mFilesAdapter.setListItems(resultList);

        bEndofFile = false;
        // For example 25 entries call setMore(true) and 9 call setMore(false).
        if (result.size() < rowPerPage) {
            mPullDownView.setMore(false);

        } else {
            mPullDownView.setMore(true);
        }

        // The adapter and click listener are attached again each time a list arrives.
        mListView.setAdapter(mFilesAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Positions are reduced by one before indexing the adapter and resultList; tapping
                // position 3 selects or opens entry 2.
                if (isMultiSelect) {
                    mFilesAdapter.changeState(arg2 - 1);
                } else {
                    mCurrentFile = resultList.get(arg2 - 1);
                    boolean isDownload;
                    Logi.x("result.get(arg2 - 1).isDownload()" + resultList.get(arg2 - 1).isDownload());
                    // An entry flagged isDownload() opens as not local; otherwise it counts as
                    // local only if a file with its getmText() name exists in
                    // HDCamUtils.getFilePath().
                    if (mCurrentFile.isDownload()) {
                        isDownload = false;
                    } else {
                        String path = HDCamUtils.getFilePath() + "/" + mCurrentFile.getmText();
                        File fpath = new File(path);
                        if (fpath.exists()) {
                            isDownload = true;
                        } else {
                            isDownload = false;
                        }
                    }
                    openShowActivity(arg2 - 1, resultList, isDownload, true);
                }
            }
        });
    }

    /**
     * 打开显示的activity
     *
     * @param position 当前文件的位置
     * @param res      文件列表
     */
    private void openShowActivity(int position, List<FilesModels> res, boolean isLocal, boolean isList) {
        Intent intent = new Intent(FilesListActivity.this, FileActivity.class);
        intent.putExtra("file", (Serializable) res);
        intent.putExtra("local", isLocal);
        intent.putExtra("position", position);
        intent.putExtra("isList", isList);
        intent.putExtra("size", res.size());
        startActivityForResult(intent, SHOW_FILE_REQUEST);
    }

    /**
     * List.remove(Object) removes by equals, so only the first entry equal to mCurrentFile goes.
     * Grid mode hands the shortened list back to the grid adapter; list mode only notifies the
     * list adapter.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logi.x("requestCode  ----" + requestCode);
        Logi.x("resultCode  ----" + resultCode);
        Logi.x("data  ----" + data);
        if (requestCode == SHOW_FILE_REQUEST && resultCode == RESULT_OK) {
            if (isPhone.isChecked()) {
                mLocalFiles.remove(mCurrentFile);
                mfFilesGridAdapter.setDataChange(mLocalFiles);
            } else {
                resultList.remove(mCurrentFile);
                mFilesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The grid adapter, gridView and list adapter are created before the final
     * isPhone.setChecked(true), because that call fires the isPhone listener, which calls
     * refreshGridView and uses them.
     */
    private void initView() {
        api = AppContext.getApiVersion(FilesListActivity.this);
        mPlaylist = new Playlist();
        back_main = (ImageButton) findViewById(R.id.back_main);
        is_phone_liner = (LinearLayout) findViewById(R.id.is_phone_liner);
        back_main.setOnClickListener(this);
        mPullDownView = (PullDownListView) findViewById(R.id.files_list);
        // 设置监听器
        mPullDownView.setRefreshListioner(this);
        // 获取ListView对象
        mListView = mPullDownView.mListView;
        textplease = (TextView) findViewById(R.id.textplease);
        // 多选删除
        multi_select_delete_ibtn = (ImageButton) findViewById(R.id.multi_select_delete_ibtn);
        // 螺丝刀按钮，调整设置界面
        down_setting = (ImageButton) findViewById(R.id.down_setting);
        textplease.setOnClickListener(this);
        is_phone_liner.setOnClickListener(this);
        multi_select_delete_ibtn.setOnClickListener(this);
        down_setting.setOnClickListener(this);
        // 切换本地文件网格显示
        isPhone = (CheckBox) findViewById(R.id.is_phone);
        multi_select = (CheckBox) findViewById(R.id.multi_select);
        // In list mode each toggle builds and attaches a new FilesListAdapter after setting
        // Constants.isMultiSelect, then refills it with resultList.
        multi_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {// 开启多选
                    isMultiSelect = true;
                    multi_select_delete_ibtn.setVisibility(View.VISIBLE);
                    if (!isPhone.isChecked()) {
                        Constants.isMultiSelect = true;
                        mFilesAdapter = new FilesListAdapter(FilesListActivity.this);
                        mListView.setAdapter(mFilesAdapter);
                        // Other apis point resultList back at result before refilling the adapter.
                        if (!(api instanceof NovaTekApi))
                            resultList = result;
                        Logi.e("", resultList.size() + "#$^&*((((*&^$$$$$$$$$$$$$$$$");
                        mFilesAdapter.setListItems(resultList);
                    }
                } else {// 关闭多选
                    multi_select_delete_ibtn.setVisibility(View.INVISIBLE);
                    // Grid choices are cleared on switch-off in both modes.
                    mfFilesGridAdapter.removeChoose();
                    isMultiSelect = false;
                    if (!isPhone.isChecked()) {
                        Constants.isMultiSelect = false;
                        if (!(api instanceof NovaTekApi))
                            resultList = result;
                        mFilesAdapter = new FilesListAdapter(FilesListActivity.this);
                        mListView.setAdapter(mFilesAdapter);
                        mFilesAdapter.setListItems(resultList);
                    }
                }
            }
        });

        // Checked means grid mode with a local scan; unchecked means list mode, which shows a list
        // dialog and reloads the camera list through onRefresh.
        isPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Constants.isList = false;
                    refreshGridView();
                } else {
                    // pd is replaced here without dismissing the dialog it held.
                    pd = HDCamUtils.showProgressDialogList(FilesListActivity.this);
                    Constants.isList = true;
                    down_setting.setVisibility(View.VISIBLE);
                    mfFilesGridAdapter.removeChoose();
                    gridView.setVisibility(View.GONE);
                    if (AppContext.mBuuton) {
                        textplease.setVisibility(View.GONE);
                        mPullDownView.setVisibility(View.VISIBLE);
                    } else {
                        textplease.setVisibility(View.VISIBLE);
                        mPullDownView.setVisibility(View.GONE);
                    }
                    Constants.isMultiSelect = false;
                    onRefresh();
                }
            }
        });

        // Starts with no data; the grid is filled later through setDataChange.
        mfFilesGridAdapter = new FilesGridAdapter(this, null);
        gridView = (GridView) findViewById(R.id.photos_grid);
        mFilesAdapter = new FilesListAdapter(this);
        gridView.setAdapter(mfFilesGridAdapter);
        gridView.setOnItemClickListener(this);
        // Constants.isList is static, so grid mode chosen earlier is restored when the screen is
        // built again.
        if (!Constants.isList) {
            isPhone.setChecked(true);
        }
    }

    /**
     * 监听点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 图标样式
            case R.id.is_phone_liner:
                if (isPhone.isChecked()) {
                    isPhone.setChecked(false);
                } else {
                    isPhone.setChecked(true);
                }
                break;
            // 调整设备界面
            case R.id.down_setting:
                Intent multimediaIntent = new Intent();
                multimediaIntent.setClass(FilesListActivity.this, GridSettingActivity.class);
                startActivity(multimediaIntent);
                break;
            // 返回主界面
            case R.id.back_main:
                finish();
                break;
            // 多选删除
            case R.id.multi_select_delete_ibtn:
                // Kept in a field so the confirm dialog's listener can read it after this method
                // returns.
                deleteList = new ArrayList<FilesModels>();
                if (isPhone.isChecked()) {
                    deleteList = mfFilesGridAdapter.getDeleteList();
                } else {
                    deleteList = mFilesAdapter.getDeleteList();
                }
                if (deleteList.size() == 0) {
                    Utils.SimpleTipsDialog(FilesListActivity.this, getString(R.string.prompt),
                            getString(R.string.select_a_file));
                } else {
                    // Grid mode deletes the chosen local files at once through
                    // FileUtil.deleteFile, with no confirm dialog; list mode first asks, showing
                    // the count, e.g. 3 between the two strings.
                    if (isPhone.isChecked()) {
                        FileUtil.deleteFile(this, deleteList, pd, msgHandler);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FilesListActivity.this);
                        TextView tView = new TextView(FilesListActivity.this);
                        tView.setText(R.string.delete_file_more);
                        tView.setTextSize(22);
                        tView.setTextColor(Color.WHITE);
                        tView.setPadding(0, 22, 0, 22);
                        tView.setGravity(Gravity.CENTER);
                        builder.setCustomTitle(tView).setMessage(getString(R.string.delect_more) + " " + String.valueOf(deleteList.size()) + " " + getString(R.string.delect_num)).setPositiveButton(R.string.confirm,
                                // 处理点击确认按钮，执行删除操作
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The camera api gets the chosen files, msgHandler for the
                                        // result codes and resultList.
                                        api.deleteFile(deleteList, msgHandler,
                                                true,
                                                resultList);
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling clears the chosen rows so the list returns to no
                                // selection.
                                mFilesAdapter.removeChoose();
                            }
                        }).show();
                    }
                }
                break;
            // 打开系统设置页
            case R.id.textplease:
                Intent l = new Intent(Settings.ACTION_SETTINGS);
                startActivity(l);
                break;

            default:
                break;
        }
    }

    List<FilesModels> deleteList;

    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        if (Constants.isList) {
            refresh();
        }
        super.onRestart();
    }

    private void refresh() {
        onCreate(null);
    }

    @Override
    protected void onDestroy() {
        Logi.x("FilesListActivity.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        isMultiSelect = false;
        Constants.isMultiSelect = false;
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isMultiSelect) {
            // Each grid cell's icon is found by a tag equal to its position, and changeState
            // toggles that cell's choice.
            ImageView mImageView = (ImageView) gridView.findViewWithTag(position);
            mfFilesGridAdapter.changeState(position, mImageView);
        } else {
            // Recorded so onActivityResult can remove this entry if FileActivity replies
            // RESULT_OK.
            mCurrentFile = mLocalFiles.get(position);
            /******
             * 进入图片详情页
             *******/
            openShowActivity(position, mLocalFiles, true, false);
        }
    }

    /**
     * Scans phone folders and turns each accepted file into a FilesModels with its size text and
     * duration.
     */
    class Playlist {
        public boolean isFirst = false;

        public void setBoolean() {
            this.isFirst = false;
        }

        /**
         * 获取文件的List
         */
        public List<FilesModels> getFileListForSimpleAdapter(List<FilesModels> list, String path) {
            try {
                if (list == null) {
                    list = new ArrayList<FilesModels>();
                }
                File home = new File(path);
                if (home.isDirectory()) {
                    File[] allFiles = home.listFiles();
                    Logi.x("File[]  ------" + (allFiles == null ? 0 : allFiles.length));
                    if (allFiles != null) {
                        for (File currentFile : allFiles) {
                            if (isAudioOrVideo(currentFile)) {
                                addList(list, currentFile);
                            }
                            Logi.x("currentFile  ====" + currentFile.getName());
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    list = null;
                } catch (Exception e) {

                }
            }
            return list;

        }

        /**
         * 判断当前的文件是否是视频或图片（排除缩略图）
         */
        private boolean isAudioOrVideo(File file) {
            boolean b = false;
            String name = file.getName().toLowerCase();
            if (file.getName().contains("_thm")
                    && (file.getName().contains(".jpg") || file.getName().contains(".JPG")))
                return b;
            b = name.endsWith(".mp4") || name.endsWith(".jpg") || name.endsWith(".mov");

            return b;
        }

        /**
         * Adds the non-directory files in pathall that PlaylistFileFilter accepts, then goes
         * through every entry of pathall, using pathCaps's entries when pathall has none. A
         * directory entry leads to a recursive call with its path and empty pathCaps and pathall,
         * and any exception returns null.
         */
        public List<FilesModels> getListForSimpleAdapter(List<FilesModels> list, String path, String pathCaps,
                                                         String pathall) {
            try {

                File home = new File(pathall);
                PlaylistFileFilter mFilter = new PlaylistFileFilter();
                File[] filteredFiles = home.listFiles(mFilter);
                if (filteredFiles != null) {
                    int num = filteredFiles.length;
                    if (num > 0) {
                        for (File currentFile : filteredFiles) {
                            if (!currentFile.isDirectory()) {
                                addList(list, currentFile);
                            }
                        }
                    }
                }
                File hom = new File(path);
                if (home.isDirectory()) {
                    File[] allFiles = home.listFiles();
                    if (allFiles != null) {
                        int num = allFiles.length;
                        if (num == 0) {
                            File capsDir = new File(pathCaps);
                            allFiles = capsDir.listFiles();
                        }
                        for (File currentFile : allFiles) {
                            if (currentFile.isDirectory()) {
                                getListForSimpleAdapter(list, currentFile.getPath(), "", "");
                            } else {
                                addList(list, currentFile);
                            }
                        }
                    }
                }
                Logi.x("getListForSimpleAdapter list  + " + list.size());
            } catch (Exception e) {
                list = null;
            }
            return list;

        }

        /**
         * Only names containing .mp4, .MP4, .mov or .MOV are opened with MediaPlayer for their
         * duration; other files and unreadable videos keep a duration of 0.
         */
        private void addList(List<FilesModels> list, File currentFile) {
            long duration = 0;
            if (currentFile.getName().contains(".mp4") || currentFile.getName().contains(".MP4")
                    || currentFile.getName().contains(".mov") || currentFile.getName().contains(".MOV")) {
                // 读取视频时长
                MediaPlayer mMediaPlayer = new MediaPlayer();
                FileInputStream fis = null;
                try {

                    File file = new File(currentFile.getPath());
                    fis = new FileInputStream(file);
                    mMediaPlayer.setDataSource(fis.getFD());

                    mMediaPlayer.prepare();// 进入就绪状态，否则无法获得音频、视频的时长

                    duration = mMediaPlayer.getDuration();

                    // A file that cannot be read releases its player in the catch below.
                    mMediaPlayer.release();

                } catch (Exception e) {
                    e.printStackTrace();
                    mMediaPlayer.release();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            long sizeMb = currentFile.length() / 1024 / 1024;// b-kb-mb

            long fileLength = currentFile.length();

            // 显示到界面上的值
            String fileSizeString = "";

            // 用于格式化文件大小
            DecimalFormat df = new DecimalFormat("#.0");

            Log.e(" ", "---------" + fileLength);

            // Size text picks the largest unit that keeps the value at or above 1. For example
            // 5,242,880 bytes is at least 1048576 and under 1073741824, giving 5242880 / 1048576 =
            // "5.0M". Because "#.0" drops a zero integer part, 0 bytes gives ".0B".
            if (fileLength < 1024)
                fileSizeString = df.format((float) fileLength) + "B";
            else if (fileLength < 1048576)
                fileSizeString = df.format((float) fileLength / 1024) + "K";
            else if (fileLength < 1073741824)
                fileSizeString = df.format((float) fileLength / 1048576) + "M";
            else
                fileSizeString = df.format((float) fileLength / 1073741824) + "G";

            String name = currentFile.getName();
            // Each entry holds the name, the size text, the full path, the duration as formatted
            // by HDCamUtils and the last-modified time.
            list.add(new FilesModels(name, fileSizeString, currentFile.getPath(),
                    HDCamUtils.formatLongToTimeStr(duration), currentFile.lastModified()));
        }
    }

    @Override
    public void onRefresh() {
        Logi.x("ggggggggggggggggggjjjjjjjjjjj");
        mPullDownView.setLoadingNow(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    result.clear();
                }
                currentPageIndex = 0;
                api.getFileList(messageHandler);
                msgHandler.sendEmptyMessage(TASK_REFRESH_COMPLETE);
            }
        }).start();
    }

    @Override
    public void onLoadMore() {
        mPullDownView.setLoadingNow(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                currentPageIndex = currentPageIndex + 1;
                HDCamUtils.listAddItem(htmlStringBuilder, currentPageIndex, resultList);

                if (resultList.size() > 0) {
                    FileComparator fComparator = new FileComparator();
                    fComparator.setCompareByName(true);
                    Collections.sort(resultList, fComparator);
                }
                mFilesAdapter.setListItems(resultList);
                msgHandler.sendEmptyMessage(TASK_UPDATE_COMPLETE);
            }
        }).start();

    }
}
