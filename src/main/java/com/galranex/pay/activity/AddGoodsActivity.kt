/*
 * Screen for creating a goods item: the user picks a category, types a name and a price, and
 * supplies a photo before the item is posted to the backend. Categories live in typelist, whose
 * entry 0 is a local "add category" placeholder; gettitleData appends server rows after it, and
 * handler message 2 rebuilds the list after a new category is added. A photo from the camera or
 * the gallery is downscaled into a local file by onActivityResult and uploaded by photoHttp, and
 * jsonData stores the returned relative path in photoUrl. addGoods posts only once checkType and
 * photoUrl are set, so the category pick and a successful upload must both come first. Each
 * request carries uid and token from shared prefs, and staff accounts send eid as uid with their
 * own uid as upid.
 */
package com.galranex.pay.activity

import android.Manifest
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.galranex.pay.R
import com.galranex.pay.adapter.GoodsClassAdapter
import com.galranex.pay.dialog.AddClassDialog
import com.galranex.pay.dialog.HttpLoading
import com.galranex.pay.http.HttpClient
import com.galranex.pay.http.RequestParameters
import com.galranex.pay.logger.Logger
import com.galranex.pay.photo.ImageTools
import com.galranex.pay.photo.PhotoDialog
import com.galranex.pay.text.Login
import com.galranex.pay.util.NavigationSetUtil
import com.galranex.pay.util.PhotoUtils
import com.galranex.pay.util.SharedUtils
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import kotlinx.android.synthetic.main.activity_add_goods.*

import kr.co.namee.permissiongen.PermissionGen

import org.json.JSONException
import org.json.JSONObject

/**
 * 添加商品
 */
class AddGoodsActivity:MyBassActivity(), View.OnClickListener {

    /**
     * Path of the latest processed image file; onActivityResult rewrites it twice per pick, and
     * photoHttp uploads whatever it holds when called.
     */
    var photo_camera_name=""
    var Camera=10000
    var CheckPhoto=10001
    /**
     * Content Uri created by openCamera for the camera to write into; the camera branch of
     * onActivityResult reads the photo back from it and does nothing while it is still null.
     */
    private var imageUri:Uri? = null
    /**
     * Set by openCamera to the DCIM file path of the pending shot.
     */
    private var imagePath:String?=null
    private var classAdapter:GoodsClassAdapter?=null
    /**
     * Category rows, each a map with at least id, name and ischecked ("0" or "1"); index 0 is the
     * placeholder with id "-1", and server rows follow it in response order. Changes are followed
     * by notifyDataSetChanged on classAdapter.
     */
    private var typelist:MutableList<MutableMap<String, String>>?=null
    /**
     * Id of the selected category, or empty when none is selected or the placeholder was tapped;
     * addGoods refuses to post while it is empty.
     */
    var checkType=""

    /**
     * Order matters: initclick wires the synthetic views after setContentView, typelist must exist
     * before initAdapter adds the placeholder, and gettitleData runs last so its rows land after
     * that placeholder.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NavigationSetUtil.setStatusBarMode(this, true)
        setContentView(R.layout.activity_add_goods)
        initclick()


        if (typelist==null){
            typelist= ArrayList()
        }

        val editText=findViewById<EditText>(R.id.goods_price)
        editText.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // Limits the price field to at most two decimals. Without a dot it accepts digits and
            // '.', caps length at 6 and strips leading zeros. With a dot it accepts digits only,
            // so no second dot, up to 9 characters, and once exactly two digits follow the dot, as
            // in "12.34", it accepts no further characters.
            override fun afterTextChanged(editable: Editable) {
                val pot=findViewById<EditText>(R.id.goods_price).text.indexOf(".")
                if (pot==-1){
                    findViewById<EditText>(R.id.goods_price).keyListener= DigitsKeyListener.getInstance("0123456789.")
                    findViewById<EditText>(R.id.goods_price).filters= arrayOf(InputFilter.LengthFilter(6))
                    var number=0
                    var remainder=1
                    if (findViewById<EditText>(R.id.goods_price).text.length!=0){
                        number=findViewById<EditText>(R.id.goods_price).text.toString().toInt()
                        // Builds remainder = 10^(length-1), the smallest value with that many
                        // digits; a smaller number means the text has leading zeros. For "007":
                        // number 7, remainder 100, so the text becomes "7".
                        for (i in 0..findViewById<EditText>(R.id.goods_price).text.length-2){
                            remainder *= 10
                        }
                        // 去掉开头多余的0
                        if (number < remainder) {
                            // A lone "0" (number 0, length 1) returns and is kept; "00" gives
                            // number 0 with length 2, so it falls through and is shortened to "0".
                            if (!(number == 0 && findViewById<EditText>(R.id.goods_price).text.length > 1) && number <= 0) {
                                return
                            }
                            // setText re-enters this watcher; the second pass finds no leading
                            // zero and returns, so the recursion stops after one level. The cursor
                            // is moved to the end because setText places it at the start.
                            findViewById<EditText>(R.id.goods_price).setText(number.toString() + "")
                            findViewById<EditText>(R.id.goods_price).setSelection(findViewById<EditText>(R.id.goods_price).text.length)
                        }
                    }
                    return
                }
                // The dot sits three from the end exactly when two digits follow it, e.g. "5.20"
                // has the dot at index 1 and length 4.
                if (pot==findViewById<EditText>(R.id.goods_price).text.length-3){
                    findViewById<EditText>(R.id.goods_price).keyListener= DigitsKeyListener.getInstance("")
                    findViewById<EditText>(R.id.goods_price).filters= arrayOf(InputFilter.LengthFilter(9))
                }else{
                    findViewById<EditText>(R.id.goods_price).keyListener= DigitsKeyListener.getInstance("0123456789")
                    findViewById<EditText>(R.id.goods_price).filters= arrayOf(InputFilter.LengthFilter(9))
                }
            }


        })

        initAdapter()
        gettitleData()


    }
    /**
     * Sets up the horizontal category strip and seeds typelist with the placeholder row at index
     * 0, which stands for creating a new category rather than a real one.
     */
    fun initAdapter()
    {
        val layoutmanager=LinearLayoutManager(this)
        layoutmanager.orientation= LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.recycler).layoutManager=layoutmanager
        val itemmap=HashMap<String, String>()
        itemmap.put("id","-1")
        itemmap.put("name","+ 添加分类")
        itemmap.put("ischecked","0")
        typelist?.add(itemmap)
        classAdapter= GoodsClassAdapter(this, typelist)
        findViewById<RecyclerView>(R.id.recycler).adapter=classAdapter

        classAdapter!!.setOnGoodClassClick(object :GoodsClassAdapter.OnGoodsClassItemOnclilinstener{
            override fun click(position: Int) {
                val map=typelist!![position]
                // Tapping the placeholder clears the selection; any other row's id becomes
                // checkType.
                if (map["id"]!! == "-1"){
                    checkType=""
                }else{
                    checkType=map["id"]!!
                }
                setChecked(position)
            }

        })

        // Only non-staff accounts get the long-press delete, and index 0 is excluded so the
        // placeholder is never offered for deletion.
        val isStaff=Login.isStaff(this)
        if (!isStaff){
            classAdapter!!.setOnGoodClassLongClick(object :GoodsClassAdapter.OnGoodsClassLongItemOnclilinstener{
                override fun longclick(position: Int) {
                    if (position!=0){
                        deleteClassDialog(position)
                    }
                }

            })
        }
    }

    /**
     * Resets every row's flag and then marks only the tapped row, so at most one row shows as
     * checked and the placeholder is never marked. For index 0 it builds an AddClassDialog, whose
     * callback code 10000 posts message 2 to rebuild the list.
     */
    private fun setChecked(position: Int) {
        val size=typelist!!.size-1
        for (i in 0..size){
            typelist!![i]["ischecked"]="0"
        }

        if (position != 0){
            typelist!![position]["ischecked"]="1"
        }
        classAdapter!!.notifyDataSetChanged()


        if (position == 0){
            val dialog=AddClassDialog(this)
            dialog.setLinstener(object : AddClassDialog.ClassTypeDialogLinstener{
                override fun dialogrefresh(code: Int) {
                    if (code==10000){
                        handler.sendEmptyMessage(2)
                    }
                }

            })
        }
    }

    /**
     * Created on the main thread with the no-argument constructor, so its messages run on the main
     * looper and may touch views. Message 1 carries a file path in obj; message 2 rebuilds the
     * category list.
     */
    var handler= object :Handler(){
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)

            when(msg?.what){
                0 ->{
                    // Message 0 shows the file at photo_camera_name, so that path must be written
                    // before it is sent.
                    imgStr=photo_camera_name

                    val bitmap=BitmapFactory.decodeFile(photo_camera_name)
                    val smallBitmap=ImageTools.compressImage(bitmap)
                    spt_img.visibility=View.VISIBLE
                    spt_img.setImageBitmap(smallBitmap)
                }

                1 ->{
                    imgStr=msg!!.obj as String

                    BitmapFactory.decodeFile(imgStr)
                    spt_img.visibility=View.VISIBLE
                }

                2 ->{
                    // Rebuilds from scratch: clears old rows, re-adds the placeholder at index 0,
                    // then refetches; the adapter is notified only when the fetch returns rows.
                    typelist!!.clear()
                    val itemmap=HashMap<String, String>()
                    itemmap.put("id","-1")
                    itemmap.put("name","+ 添加分类")
                    itemmap.put("ischecked","0")
                    typelist?.add(itemmap)
                    gettitleData()
                }
            }
        }
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. The negative button ("是")
     * runs the delete; the positive one ("否") does nothing else.
     */
    private fun deleteClassDialog(position: Int) {
        val dialog= AlertDialog.Builder(this)
        dialog.setTitle("是否删除该分类")
        dialog.setCancelable(false)
        dialog.setNegativeButton("是",object :DialogInterface.OnClickListener{
            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                deleteClassHttp(position)
                dialog.setCancelable(true)
            }

        })
        dialog.setPositiveButton("否",object : DialogInterface.OnClickListener{
            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                dialog.setCancelable(true)
            }

        })
        dialog.show()
    }

    private val DELETE_CLASS_URL="https://api.shop-backend.example/index.php/Uapi/index/index/do/GoodsType/ac/del"
    /**
     * Builds the delete request for the row at position: its server id, pid "-1" and the token.
     */
    private fun uploadClassDelete(position: Int): RequestParameters {

        val uid= SharedUtils.getStringPrefs(this,"uid","")
        val token= SharedUtils.getStringPrefs(this,"token","")
        val parameters= RequestParameters()
        val isStaff= Login.isStaff(this)
        if (isStaff) {
            val eid= SharedUtils.getStringPrefs(this,"eid","")
            parameters.put("uid", eid)
            parameters.put("upid", uid)
        } else {
            parameters.put("uid", uid)
        }

        parameters.put("uid", uid)
        parameters.put("token", token)
        parameters.put("pid", "-1")
        val map = typelist!![position]
        parameters.put("id", map["id"])

        return parameters
    }
    /**
     * A result of "Error" is skipped. On code 10000 the row at position is removed locally, with
     * checkType cleared first if it was the selected category, so addGoods cannot post the removed
     * id; code 10002 goes to Login.loginError, and other codes change nothing.
     */
    private fun deleteClassHttp(position: Int) {
        val client=HttpClient()
        client.post("删除分类",DELETE_CLASS_URL,uploadClassDelete(position),object : HttpClient.OnResponseListener{
            override fun onResponse(result: String) {


                if (result!="Error"){
                    try {
                        val obj=JSONObject(result)
                        val code=obj.optInt("code")
                        if (code==10000){
                            Toast.makeText(this@AddGoodsActivity,"删除成功",Toast.LENGTH_SHORT).show()
                            if (typelist!![position]["id"]==checkType) checkType=""
                            typelist!!.removeAt(position)
                            classAdapter!!.notifyDataSetChanged()
                        }else if (code==10002){
                            Login.loginError(this@AddGoodsActivity)
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }

        })
    }

    /**
     * On API 23 and above, where these are runtime permissions, camera and storage access is
     * requested as soon as the screen is built.
     */
    fun initclick(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissiongen()
        }
        addpicture_btn.setOnClickListener(this)
        backbtn.setOnClickListener(this)
        tv_next.setOnClickListener(this)
    }

    private val SUCCESSCODE=1555
    private fun permissiongen() {
        PermissionGen.with(this)
                .addRequestCode(SUCCESSCODE)
                .permissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .request()
    }

    /**
     * Both result hooks have empty bodies, so the screen carries on the same way whether
     * permissions are granted or denied.
     */
    fun onPermissionSuccess() {}
    fun onPermissionFail() {}



    /**
     * Builds the identity part shared by requests: a staff account sends eid as uid and its own
     * uid as upid, others send uid; token is added in both cases.
     */
    private fun uploadData(position: Int): RequestParameters {

        val uid= SharedUtils.getStringPrefs(this,"uid","")
        val token= SharedUtils.getStringPrefs(this,"token","")
        val parameters= RequestParameters()
        val isStaff= Login.isStaff(this)
        if (isStaff){
            val eid= SharedUtils.getStringPrefs(this,"eid","")
            parameters.put("uid",eid)
            parameters.put("upid",uid)
        }else{
            parameters.put("uid",uid)
        }


        parameters.put("token", token)

        return parameters
    }

    /**
     * Appends server categories after whatever typelist already holds, so it must contain just the
     * placeholder first, as initAdapter and handler message 2 arrange; each row starts unchecked.
     */
    private fun gettitleData() {
        val url = "https://api.shop-backend.example/index.php/Uapi/index/index/do/home/ac/get_goods_type"
        val client= HttpClient()
        client.post(url,uploadData(0),object : HttpClient.OnResponseListener{
            override fun onResponse(result: String) {
                try {
                    val obj=JSONObject(result)
                    // The code is read as a string here, so a numeric 10000 in the JSON also
                    // matches "10000".
                    val code=obj.optString("code")
                    if (code=="10000"){

                        val data=obj.optJSONArray("data")
                        val size=data.length()
                        for (i in 0..size-1){
                            val item=data.optJSONObject(i)
                            val itemmap=HashMap<String, String>()
                            itemmap.put("id",item.optString("id"))
                            itemmap.put("uid",item.optString("uid"))
                            itemmap.put("status",item.optString("status"))
                            itemmap.put("pid",item.optString("pid"))
                            itemmap.put("name",item.optString("name"))
                            itemmap.put("name_en",item.optString("name_en"))
                            itemmap.put("addtime",item.optString("addtime"))
                            itemmap.put("updatetime",item.optString("updatetime"))
                            itemmap.put("note",item.optString("note"))
                            itemmap.put("icon",item.optString("icon"))
                            itemmap.put("ischecked","0")
                            typelist?.add(itemmap)

                        }
                        if (classAdapter!=null)
                            classAdapter!!.notifyDataSetChanged()

                    }else if (code=="10002"){
                        Login.loginError(this@AddGoodsActivity)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        })
    }

    /**
     * Uploads the file at photo_camera_name as a multipart field named file, so that path must
     * hold the processed image before this runs. The request is tagged with this activity, which
     * lets OkGo cancel it by tag. Success hands the body to jsonData; a network error restores the
     * default picture and shows a failure toast.
     */
    private fun photoHttp() {

        // This loading dialog is closed in both callbacks.
        val dialog=HttpLoading(this)

        val uid= SharedUtils.getStringPrefs(this,"uid","")
        val token= SharedUtils.getStringPrefs(this,"token","")
        val file=File(photo_camera_name)

        val url="https://api.shop-backend.example/index.php/Uapi/index/index/do/Goods/ac/upload"
        Logger.e(" 上传商品图片网址= $url")

        val isStaff=Login.isStaff(this)
        if (isStaff){
            val eid = SharedUtils.getStringPrefs(this,"eid","")
            OkGo.post<String>(url).tag(this)
                    .params("uid", eid)
                    .params("upid", uid)
                    .params("token", token)
                    .params("file", file)
                    .execute(object : StringCallback() {


                        override fun onSuccess(response: Response<String>) {
                            dialog.closeDialog()
                            Logger.e(" 上传图片返回值 " + response.body())
                            jsonData(response.body())
                        }

                        override fun onError(response: Response<String>) {
                            super.onError(response)
                            dialog.closeDialog()
                            spt_img.setImageResource(R.mipmap.moren)
                            Toast.makeText(this@AddGoodsActivity,"上传失败", Toast.LENGTH_SHORT).show()
                        }
                    })
        }else{
            OkGo.post<String>(url).tag(this)
                    .params("uid", uid)
                    .params("token", token)
                    .params("file", file)
                    .execute(object : StringCallback() {


                        override fun onSuccess(response: Response<String>) {
                            dialog.closeDialog()
                            Logger.e(" 上传图片返回值 " + response.body())
                            jsonData(response.body())
                        }

                        override fun onError(response: Response<String>) {
                            super.onError(response)
                            dialog.closeDialog()
                            spt_img.setImageResource(R.mipmap.moren)
                            Toast.makeText(this@AddGoodsActivity,"上传失败", Toast.LENGTH_SHORT).show()
                        }
                    })
        }
    }

    /**
     * Relative image path returned by the upload; empty means no successful upload yet, and
     * addGoods will not post until it is set.
     */
    private var photoUrl=""
    /**
     * On code 10000 the display address is data.url joined with data.img, e.g. url "base/" and img
     * "pics/a.jpg" load "base/pics/a.jpg", while only the img part is kept for the goods post. Any
     * other code, or a missing key that makes getInt or getString throw, clears photoUrl and
     * restores the default picture.
     */
    private fun jsonData(r: String) {
        try {
            val obj=JSONObject(r)
            val code=obj.getInt("code")
            if (code == 10000){
                val data=obj.getJSONObject("data")
                val pUrl=data.getString("url")
                photoUrl=data.getString("img")

                Picasso.with(this).load(pUrl+photoUrl).into(spt_img)
                Toast.makeText(this,"上传成功", Toast.LENGTH_SHORT).show()
            }else{
                photoUrl=""
                spt_img.setImageResource(R.mipmap.moren)
                Toast.makeText(this,"上传失败", Toast.LENGTH_SHORT).show()
            }
        } catch (e: JSONException) {
            photoUrl=""
            spt_img.setImageResource(R.mipmap.moren)
            Toast.makeText(this,"上传失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both branches load the full bitmap, write it to a file, re-decode that file sampled to fit
     * 256 by 256, and write the smaller bitmap to a new file whose path replaces
     * photo_camera_name; the upload then starts from that path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_CANCELED is handled the same way for both camera and gallery.
        if (resultCode == RESULT_CANCELED) {
            Toast.makeText(this, "取消选择！", Toast.LENGTH_SHORT).show()
        } else if (requestCode == Camera) {

            if (imageUri!=null) {
                val dialog=HttpLoading(this)
                var photoBmp:Bitmap?=null


                //获取当前使用的图片
                var img = imageUri

                if (img != null) {
                    try {
                        // An IOException aborts the whole pick: the loading dialog is closed and
                        // nothing is uploaded.
                        photoBmp = MediaStore.Images.Media.getBitmap(contentResolver, img)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        dialog.closeDialog()
                        return

                    }

                }


                photo_camera_name=PhotoUtils.bitmapToFile(this@AddGoodsActivity,photoBmp)
                photoBmp=PhotoUtils.getFitSampleBitmap(photo_camera_name, 256 , 256)
                photo_camera_name=PhotoUtils.bitmapToFile(this@AddGoodsActivity,photoBmp)
                imgStr=photo_camera_name

                // This loading dialog only covers local decoding; photoHttp creates its own for
                // the upload.
                dialog.closeDialog()

                //上传图片
                photoHttp()
                // The local preview is shown while the upload runs; a successful upload then
                // replaces it through Picasso, and a failed one with the default picture.
                val bitmap=BitmapFactory.decodeFile(photo_camera_name)
                val smallBitmap=ImageTools.compressImage(bitmap)
                spt_img.visibility=View.VISIBLE
                spt_img.setImageBitmap(smallBitmap)

            }

        } else if (requestCode == CheckPhoto) {
            // The gallery returns the chosen image's Uri in data; with no data or no Uri nothing
            // happens.
            val uri = data?.data
            if (uri!=null){
                val dialog=HttpLoading(this)
                var photoBmp:Bitmap?=null


                try {
                    photoBmp = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                } catch (e: IOException) {
                    e.printStackTrace()
                    dialog.closeDialog()
                    return

                }


                photo_camera_name=PhotoUtils.bitmapToFile(this@AddGoodsActivity,photoBmp)
                photoBmp=PhotoUtils.getFitSampleBitmap(photo_camera_name, 256 , 256)
                photo_camera_name=PhotoUtils.bitmapToFile(this@AddGoodsActivity,photoBmp)


                dialog.closeDialog()

                //上传图片
                photoHttp()


                // Unlike the camera branch, the preview here goes through handler message 1, which
                // sets imgStr and makes spt_img visible.
                val msg=Message()
                msg.what=1
                msg.obj=photo_camera_name
                handler.sendMessage(msg)

            }

        }





    }

    /**
     * Local path of the latest processed image, set by the camera branch and by handler messages 0
     * and 1.
     */
    var imgStr=""

    /**
     * Decodes the whole stream at full size, with no sampling, and closes the stream afterwards; a
     * Uri that cannot be opened throws FileNotFoundException from openInputStream.
     */
    @Throws(FileNotFoundException::class, IOException::class)
    fun getBitmap(cr: ContentResolver, url: Uri): Bitmap {
        val input = cr.openInputStream(url)
        val bitmap = BitmapFactory.decodeStream(input)//把流转化为Bitmap图片
        input!!.close()

        return bitmap
    }

    /**
     * The photo dialog's option 0 opens the camera; any other option opens the gallery through the
     * photo package's PhotoUtils, written in full to tell it apart from the imported util
     * PhotoUtils, with CheckPhoto as the request code.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tv_next ->{
                addGoods()
            }

            R.id.addpicture_btn ->{
                val dialog=PhotoDialog(this)
                dialog.setOnclick(object : PhotoDialog.OnclickLinstener{
                    override fun Onclick(position: Int) {
                        if (position == 0){
                            openCamera()
                        }else{
                            com.galranex.pay.photo.PhotoUtils(this@AddGoodsActivity).CheckPhoto(this@AddGoodsActivity,CheckPhoto)
                        }
                    }

                })
            }

            R.id.backbtn ->{
                finish()
            }
        }
    }

    /**
     * Checks in a fixed order and stops at the first failure with a toast: category, name,
     * non-empty price, price parsing to non-zero, then uploaded photo. "0.00" parses to 0.0 and is
     * refused; "." throws NumberFormatException, a RuntimeException, and is refused too.
     */
    private fun addGoods() {
        if (checkType==""){
            Toast.makeText(this,"请选择商品分类",Toast.LENGTH_SHORT).show()
        }else{
            val goods_namestr=goods_name.text.toString()
            if (goods_namestr==""){
                Toast.makeText(this,"请填写商品名",Toast.LENGTH_SHORT).show()
            }else{
                val goods_pricestr=goods_price.text.toString()
                if (goods_pricestr==""){
                    Toast.makeText(this,"请输入商品价格",Toast.LENGTH_SHORT).show()
                }else{
                    try {
                        val price=goods_pricestr.toDouble()
                        if (price==0.0){
                            Toast.makeText(this,"请输入正确的商品价格",Toast.LENGTH_SHORT).show()
                            return
                        }
                    } catch (e: RuntimeException) {
                        e.printStackTrace()
                        Toast.makeText(this,"请输入正确的商品价格",Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (photoUrl.length == 0){
                        Toast.makeText(this,"请上传商品图片",Toast.LENGTH_SHORT).show()
                    }else{
                        val postUrl="https://api.shop-backend.example/index.php/Uapi/index/index/do/Goods/ac/add"

                        val uid= SharedUtils.getStringPrefs(this,"uid","")
                        val token= SharedUtils.getStringPrefs(this,"token","")
                        val parameters= RequestParameters()
                        val isStaff= Login.isStaff(this)
                        if (isStaff){
                            val eid= SharedUtils.getStringPrefs(this,"eid","")
                            parameters.put("uid",eid)
                            parameters.put("upid",uid)
                        }else{
                            parameters.put("uid",uid)
                        }

                        parameters.put("token", token)
                        parameters.put("images", photoUrl)
                        parameters.put("goods_type", checkType)
                        parameters.put("goods_name", goods_namestr)
                        // The price is sent as the typed text, not as the parsed number.
                        parameters.put("price", goods_pricestr)

                        val client=HttpClient()
                        client.post("添加商品",postUrl,parameters,object :HttpClient.OnResponseListener{
                            override fun onResponse(result: String) {
                                try {
                                    val obj=JSONObject(result)
                                    // Only code "10000" gets a reaction, a toast and finish; other
                                    // codes and parse failures leave the form open with no
                                    // message.
                                    if (obj.optString("code")=="10000"){
                                        Toast.makeText(this@AddGoodsActivity,"添加成功",Toast.LENGTH_SHORT).show()
                                        finish()
                                    }
                                } catch (e: Exception) {

                                }

                            }

                        })
                    }
                }
            }
        }
    }


    /**
     * Camera (10000) and CheckPhoto (10001) are the request codes that onActivityResult uses to
     * tell the camera and gallery results apart.
     */
    fun openCamera() {
        // The shot is saved into the public DCIM folder under a millisecond timestamp name.
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
        val file = File(path, "" + System.currentTimeMillis() + ".jpg")

        //拍照后的图片路径
        imagePath = file.path

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an app that handles the capture intent, the method does nothing.
        if (intent.resolveActivity(packageManager) != null) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                //创建图片需要保存的路径
                try {
                    // Any existing file of that name is replaced by an empty one; an IOException
                    // here is only logged and the capture still starts.
                    if (file.exists()){
                        file.delete()
                    }
                    file.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                //通过路径得到图片地址

                imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this, packageName + ".fileprovider", file)
                } else
                    Uri.fromFile(file)

                val contentValues = ContentValues(1)
                contentValues.put(MediaStore.Images.Media.DATA, file.absolutePath)
                // imageUri ends up as the MediaStore row inserted for this file path, and that
                // content Uri is what the camera writes to and what onActivityResult reads back.
                imageUri = application.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivityForResult(intent, Camera)
            } else {
                Toast.makeText(this, "存储卡不可用，请从相册选取", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
