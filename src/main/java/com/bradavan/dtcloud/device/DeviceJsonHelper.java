/*
 * Loads JSON configuration from app assets or from the file system, then uses it to build device
 * command frames as hex strings and to decode device replies. readFile and readJsonFile load the
 * text. getTitleBarSetting picks a language section, then a page entry. The two command builders
 * take a header from "code", pack parameters into bit fields whose widths come from "param_site",
 * and append a checksum. getResultDataForGeneralDevice reverses that bit-field split. Both
 * builders share one synchronized sequence counter, and every failure is swallowed and returned as
 * null or an empty string.
 */
package com.bradavan.dtcloud.device;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.utils.BinaryUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p><b>
 * 静态帮助类，用于读取和解析设备通用配置文件信息<br>
 * 1.titlebar 配置文件<br>
 * 2.设备指令配置文件<br>
 * 3.设备返回的指令执行结果<br>
 * </b></p>
 */
public class DeviceJsonHelper {

    /**
     * 数据包来源：Android客户端
     */
    private static final int PACKAGE_SOURCE_ANDROID = 1;
    /**
     * 数据包来源：iOS客户端
     */
    private static final int PACKAGE_SOURCE_IOS = 2;
    /**
     * 生成控制指令时，当前数据包的序列号，取值范围为1-100。循环使用。
     */
    private static int packageNumber = 1;
    /**
     * Returns the current value, then increments it, under the class lock, so concurrent builders
     * get distinct numbers. Values run 1 to 100: after 100 is returned the counter holds 101, and
     * the next call resets it to 1 and returns 1.
     */
    private static int getPackageNumber(){
        synchronized(DeviceJsonHelper.class){
            if(packageNumber > 100){
                packageNumber = 1;
            }
            return packageNumber++;
        }
    }

    /**
     * Lines are joined without separators, which is harmless for JSON. Any failure is logged and
     * yields whatever text was read so far, which may be an empty string.
     */
    private static String readFile(String path){
        BufferedReader bufReader = null;
        StringBuffer buffer = new StringBuffer();
        try{
            if(path.startsWith("file:///android_asset/")){
                path = path.substring("file:///android_asset/".length());
                InputStream inputStream = DtCloudManager.getApplicationContex().getResources().getAssets().open(path);
                // No charset is given, so the platform default charset decodes the asset.
                InputStreamReader inputReader = new InputStreamReader(inputStream);

                bufReader = new BufferedReader(inputReader);
            }else{
                File file = new File(path);
                bufReader = new BufferedReader(new FileReader(file));
            }
            String lineString = "";
            while((lineString = bufReader.readLine())!=null){
                buffer.append(lineString);
            }
            // The finally block closes the reader again; a second close on a BufferedReader has no
            // effect.
            bufReader.close();
        }catch(Throwable e){
            e.printStackTrace();
        }finally{
            if(null != bufReader){
                try {
                    bufReader.close();
                } catch (IOException e) {}
            }
        }
        return buffer.toString();
    }
    /**
     * Returns null when the text is not valid JSON, which includes the empty text left by a failed
     * read.
     */
    public static JSONObject readJsonFile(String path){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(readFile(path));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * 用于读取 titlebar 配置文件信息
     * @param path titlebar 配置文件路径
     * @param currentPagePath 当前页面路径
     * @return 当前页面对应的 titlebar 信息，为 JSONObject。读取出现错误返回：null
     */
    public static JSONObject getTitleBarSetting(String path, String currentPagePath){
        // A null from readJsonFile makes isNull throw, which is caught, so a missing file,
        // language section or page all return null.
        JSONObject jsonSetting = null;
        try {
            JSONObject jsonTitles = readJsonFile(path);
            String languageMark = getLanguageMark();
            if(jsonTitles.isNull(languageMark)){
                languageMark = "default";
            }
            jsonTitles = jsonTitles.getJSONObject(languageMark);
            jsonSetting = jsonTitles.getJSONObject(currentPagePath);
        } catch (Throwable e) {
            e.printStackTrace();
            jsonSetting = null;
        }
        return jsonSetting;
    }
    /**
     * Only English maps to "en"; every other language, Chinese included, uses "cn".
     */
    private static String getLanguageMark() {
        String languageMark = "cn";
        String language = Locale.getDefault().getLanguage();
        if(language.toLowerCase().equals("en")){
            languageMark = "en";
        }
        return languageMark;
    }

    /**
     * <p><b>
     * 用于读取 设备指令配置文件信息<br>
     * </b></p>
     * @param path 设备指令配置文件路径
     * @param cmdName 当前指令的key值<br>
     * @param params 当前控制指令需要的参数集合，按顺序对应配置中的 param_site<br>
     * @return 设备控制指令，为16进制字符串<br>
     *
     */
    public static String getCmdDataForGeneralDevice(String path, String cmdName, ArrayList<String> params){
        // Output is a hex string: the first seven "code" entries form the header, with entry 2
        // rewritten, then the body, then a one-byte checksum. Any error returns an empty string.
        StringBuilder sbData = new StringBuilder();
        // A missing "command", cmdName, "code" or "param_site" key throws and ends in an empty
        // result.
        try {
            JSONObject jsonObject = readJsonFile(path);
            jsonObject = jsonObject.getJSONObject("command");

            JSONObject jsonCmd = jsonObject.getJSONObject(cmdName);
            JSONArray jsonData = jsonCmd.getJSONArray("code");
            JSONArray jsonParamSite = jsonCmd.getJSONArray("param_site");
            // Entry 2 contributes four hex digits instead of one byte. For example, with code[2]
            // "20" and a sequence number of 10, it becomes "21" followed by "0a", giving "210a".
            for(int i = 0; i < 7 ; i++){
                if(2 == i){
                    //高4Bit取自配置，低4Bit固定为1
                    String source = jsonData.getString(i).substring(0, 1);
                    sbData.append(source);
                    sbData.append("1");
                    //取值范围为1-100。循环使用。
                    int packNum = getPackageNumber();
                    // The sequence number is at most 100 (hex "64"), so it never needs more than
                    // two digits; smaller values are padded to two.
                    String packStr = Integer.toString(packNum, 16); //十六进制表示 一个字节
                    if(packStr.length() < 2){
                        packStr = "0" + packStr;
                    }
                    sbData.append(packStr);
                }else{
                    sbData.append(jsonData.getString(i));
                }
            }

            int paramCount = jsonParamSite.length();
            // With an empty param_site, the body is code[7] copied verbatim and params is ignored.
            if(paramCount == 0){
                sbData.append(jsonData.getString(7));
            }else{
                // If params is null or empty while param_site has entries, no body is written at
                // all, and the checksum follows the header directly.
                if(null != params && !params.isEmpty()){
                    StringBuffer sbBodyBinary = new StringBuffer();
                    int length = params.size();
                    for(int index = 0; index < length; index++){
                        // Each parameter is parsed as a decimal int, so non-numeric text throws
                        // and gives an empty result. Passing more params than param_site entries
                        // makes getInt throw in the same way.
                        int iSingleParam = Integer.valueOf(params.get(index)).intValue();
                        String singleParamBinaryString = Integer.toBinaryString(iSingleParam);
                        int siteLength = jsonParamSite.getInt(index);
                        // A value shorter than its width is left-padded with zeros; a longer one
                        // keeps only its leftmost bits. For example, 5 in width 4 gives "0101",
                        // while 20 ("10100") in width 3 gives "101".
                        int fillZeroLength = siteLength - singleParamBinaryString.length();
                        if(fillZeroLength > 0){
                            for(int i = 0; i < fillZeroLength; i++){
                                sbBodyBinary.append("0");
                            }
                            sbBodyBinary.append(singleParamBinaryString);
                        }else{
                            singleParamBinaryString = singleParamBinaryString.substring(0, siteLength);
                            sbBodyBinary.append(singleParamBinaryString);
                        }
                    }
                    // Zeros are prepended until the bit string fills whole bytes. For example,
                    // widths 4 and 6 give 10 bits, so 6 zeros are added to make 16 bits, which is
                    // two bytes.
                    int takes = sbBodyBinary.toString().length()%8;
                    if(takes > 0){
                        takes = 8 - takes;
                        for(int i = 0; i < takes; i++){
                            sbBodyBinary.insert(0, "0");
                        }
                    }
                    // Each 8-bit group is at most 255, so it always maps to exactly two lowercase
                    // hex digits.
                    for(int i = 0; i< sbBodyBinary.length(); i+=8){
                        String strByteBinary = sbBodyBinary.substring(i, i+8);
                        int paramIntValue = Integer.valueOf(strByteBinary, 2).intValue();
                        String strByteHex = Integer.toHexString(paramIntValue);
                        if(strByteHex.length() < 2){
                            sbData.append("0").append(strByteHex);
                        }else{
                            sbData.append(strByteHex.substring(strByteHex.length()-2));
                        }
                    }
                }
            }
            byte checkByte = BinaryUtils.byteCheckSum(sbData.toString());
            // Integer.toHexString sign-extends a negative byte, so only the last two digits are
            // kept. For example, -6 gives "fffffffa", and "fa" is appended.
            String checkStr = Integer.toHexString(checkByte);
            if(checkStr.length() < 2){
                sbData.append("0").append(checkStr);
            }else{
                sbData.append(checkStr.substring(checkStr.length()-2));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Clearing the builder means a failure never returns a partial frame, only an empty
            // string.
            sbData.setLength(0);
        }
        return sbData.toString();
    }

    /**
     * <p><b>
     * 用于读取 设备指令配置文件信息，序列号字节位于来源字节之前<br>
     * </b></p>
     * @param path 设备指令配置文件路径
     * @param cmdName 当前指令的key值<br>
     * @param params 当前控制指令需要的参数集合，按顺序对应配置中的 param_site<br>
     * @return 设备控制指令，为16进制字符串<br>
     *
     */
    public static String getDesaiCmdDataForGeneralDevice(String path, String cmdName, ArrayList<String> params){
        // Works the same way as getCmdDataForGeneralDevice except at entry 2, where the sequence
        // byte comes before the source nibble. For example, code[2] "20" with sequence 10 gives
        // "0a21". This builder uses the same counter as the other one.
        StringBuilder sbData = new StringBuilder();
        try {
            JSONObject jsonObject = readJsonFile(path);
            jsonObject = jsonObject.getJSONObject("command");

            JSONObject jsonCmd = jsonObject.getJSONObject(cmdName);
            JSONArray jsonData = jsonCmd.getJSONArray("code");
            JSONArray jsonParamSite = jsonCmd.getJSONArray("param_site");
            for(int i = 0; i < 7 ; i++){
                if(2 == i){
                    //取值范围为1-100。循环使用。
                    int packNum = getPackageNumber();
                    String packStr = Integer.toString(packNum, 16); //十六进制表示 一个字节
                    if(packStr.length() < 2){
                        packStr = "0" + packStr;
                    }
                    sbData.append(packStr);

                    //高4Bit取自配置，低4Bit固定为1
                    String source = jsonData.getString(i).substring(0, 1);
                    sbData.append(source);
                    sbData.append("1");
                }else{
                    sbData.append(jsonData.getString(i));
                }
            }

            int paramCount = jsonParamSite.length();
            if(paramCount == 0){
                sbData.append(jsonData.getString(7));
            }else{
                // As in the other builder, missing params with a non-empty param_site leave the
                // frame with no body.
                if(null != params && !params.isEmpty()){
                    StringBuffer sbBodyBinary = new StringBuffer();
                    int length = params.size();
                    for(int index = 0; index < length; index++){
                        int iSingleParam = Integer.valueOf(params.get(index)).intValue();
                        String singleParamBinaryString = Integer.toBinaryString(iSingleParam);
                        int siteLength = jsonParamSite.getInt(index);
                        int fillZeroLength = siteLength - singleParamBinaryString.length();
                        if(fillZeroLength > 0){
                            for(int i = 0; i < fillZeroLength; i++){
                                sbBodyBinary.append("0");
                            }
                            sbBodyBinary.append(singleParamBinaryString);
                        }else{
                            singleParamBinaryString = singleParamBinaryString.substring(0, siteLength);
                            sbBodyBinary.append(singleParamBinaryString);
                        }
                    }
                    // Zeros are prepended to fill whole bytes, so any unused high bits of the
                    // first byte are zero.
                    int takes = sbBodyBinary.toString().length()%8;
                    if(takes > 0){
                        takes = 8 - takes;
                        for(int i = 0; i < takes; i++){
                            sbBodyBinary.insert(0, "0");
                        }
                    }
                    for(int i = 0; i< sbBodyBinary.length(); i+=8){
                        String strByteBinary = sbBodyBinary.substring(i, i+8);
                        int paramIntValue = Integer.valueOf(strByteBinary, 2).intValue();
                        String strByteHex = Integer.toHexString(paramIntValue);
                        if(strByteHex.length() < 2){
                            sbData.append("0").append(strByteHex);
                        }else{
                            sbData.append(strByteHex.substring(strByteHex.length()-2));
                        }
                    }
                }
            }
            // The checksum covers the header with the sequence byte placed first, plus the body.
            byte checkByte = BinaryUtils.byteCheckSum(sbData.toString());
            String checkStr = Integer.toHexString(checkByte);
            if(checkStr.length() < 2){
                sbData.append("0").append(checkStr);
            }else{
                sbData.append(checkStr.substring(checkStr.length()-2));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            sbData.setLength(0);
        }
        return sbData.toString();
    }

    /**
     * <p><b>
     * 用于读取 设备执行 指令返回的结果<br>
     * </b></p>
     * @param msgType 设备执行 指令返回response返回体中控制字段的值<br>
     * @param msgBody 设备执行 指令返回response返回体中数据内容的值<br>
     * @param path 设备指令配置文件路径
     * @return Key为结果类型名称，Value为解析后的执行结果；解析失败返回：null
     */
    public static HashMap<String, JSONObject> getResultDataForGeneralDevice(
            String path, String msgType, String msgBody){
        // msgType is looked up in "result_type" to get a section name. That section's "param_name"
        // and "param_site" arrays give the field names and bit widths, read in order from the
        // start of the body.
        String resultTypeName = null;
        JSONObject jsonResultData = new JSONObject();
        try {
            JSONObject jsonObject = readJsonFile(path);
            JSONObject jsonResult = jsonObject.getJSONObject("result_type");
            resultTypeName = jsonResult.getString(msgType);

            jsonResult = jsonObject.getJSONObject(resultTypeName);
            JSONArray resultKey = jsonResult.getJSONArray("param_name");
            JSONArray resultLength = jsonResult.getJSONArray("param_site");
            String bodyBinary = BinaryUtils.hexString2binaryString(msgBody);

            int count = resultKey.length();
            // Worked case: if the body's bits are 10000101 and the widths are [1, 7], the fields
            // get the values 1 and 5.
            for(int i = 0, lastIndex = 0 ; i < count; i++){
                int iParamLenght = resultLength.getInt(i);
                // A body shorter than the sum of the widths throws here, and the whole result
                // becomes null. Extra trailing bits are ignored.
                String strByteBinary = bodyBinary.substring(lastIndex, lastIndex + iParamLenght);
                lastIndex = lastIndex + iParamLenght;
                // A field wider than 31 bits of all ones overflows Integer.valueOf and likewise
                // produces null.
                int intValue = Integer.valueOf(strByteBinary,2).intValue();
                jsonResultData.put(resultKey.getString(i), intValue);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            jsonResultData = null;
        }
        HashMap<String, JSONObject> data = null;
        // The map holds exactly one entry, the section name mapped to its decoded fields. It is
        // null whenever either lookup or decoding failed.
        if(null != resultTypeName && null != jsonResultData){
            data = new HashMap<String, JSONObject>();
            data.put(resultTypeName, jsonResultData);
        }
        return data;
    }
}
