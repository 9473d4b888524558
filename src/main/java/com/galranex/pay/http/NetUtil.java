/*
 * Holds the server root and relative endpoint paths as constants. URL_ROOT has the same value as
 * HttpUrls.HTTP_URL and ends in a slash, so each path, which has no leading slash, concatenates
 * into a full address.
 */
package com.galranex.pay.http;

public class NetUtil {
    public static final String URL_ROOT = "https://api.example/index.php/Uapi/index/index/";
    /**
     * Separate root for image addresses, kept apart from the API root.
     */
    public static final String URL_ROOT_IMG = "http://img.example/";


    public static final String HUABEIADD = "do/Huabei/ac/add";    //花呗签约（资料提交）

    public static final String UPLOADPIC = "do/Huabei/ac/upload";  //图片上传

    public static final String REEDIT = "do/Member/ac/edit";  //信息修改

    public static final String getGOODSbyType = "do/goods/ac/index";  //根据类别获取商品信息

    public static final String getGOODSTYPE = "do/home/ac/get_goods_type"; //获取商品分类

    public static final String ADDGOODS = "do/Goods/ac/add";  //添加商品

    public static final String GETBARCODE = "do/Goods/ac/qrcode";  //获取二维码

    public static final String addGoodsType = "do/GoodsType/ac/add";  //添加商品分类

    public static final String delfile = "do/Huabei/ac/delFile";  //删除已上传的图

}
