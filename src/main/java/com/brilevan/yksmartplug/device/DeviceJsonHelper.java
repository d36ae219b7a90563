/*
 * Builds hex command strings for devices and decodes their hex replies, driven by a per-product
 * JSON config read from Android assets or the file system. The config holds a "command" section,
 * in which each command gives header hex fields in "code" and parameter bit widths in
 * "param_site". It also holds a "result_type" map from message type to result name, per-result
 * "param_name"/"param_site" lists, and language-keyed title bar settings. The two command builders
 * share a synchronized sequence counter. Failures are caught, so callers get "" or null instead of
 * exceptions.
 */
package com.brilevan.yksmartplug.device;

import com.brilevan.yksmartplug.ApplicationManager;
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

public class DeviceJsonHelper {
    private final static int PACKAGE_SOURCE_ANDROID = 1;
    private final static int PACKAGE_SOURCE_IOS = 2;

    // 数据包序列号，每次增加1，超过100后从1重新开始
    private static int packageNumber = 1;

    /**
     * Synchronized so concurrent builds get distinct numbers. It yields 1, 2, ..., 100 and then 1
     * again, because the reset fires only once the stored next value has reached 101.
     */
    private static synchronized int getPackageNumber() {
        if (packageNumber > 100) {
            packageNumber = 1;
        }

        return packageNumber++;
    }

    /**
     * 读取文件
     *
     * @param path 文件路径
     * @return 文件内容
     */
    private static String readFile(String path) {
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();
        String lineString = null;

        try {
            if (path.startsWith("file:///android_asset/")) {
                String aseetPath = path.substring("file:///android_asset/".length());
                InputStream is = ApplicationManager.getInstance().getResources().getAssets().open(aseetPath);
                InputStreamReader inputReader = new InputStreamReader(is);
                reader = new BufferedReader(inputReader);
            } else {
                // 读取非assets下的文件
                File file = new File(path);
                reader = new BufferedReader(new FileReader(file));
            }

            // readLine drops line breaks, so the lines are joined with no separator.
            while ((lineString = reader.readLine()) != null) {
                sb.append(lineString);
            }

            reader.close();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Closing an already closed BufferedReader has no effect, so the close above and this
            // one can both run.
            if (null != reader)
                try {
                    reader.close();
                } catch (IOException e) {
                }
        }

        // On failure this returns whatever was read so far, possibly empty text.
        return sb.toString();
    }

    /**
     * 读取通用设备的JSON配置文件
     *
     * @param filePath 配置文件路径
     * @return JSON数据（读取失败返回null）
     */
    public static JSONObject readJsonFile(String filePath) {
        JSONObject jsonObject = null;
        try {
            String jsonString = readFile(filePath);
            // Empty or malformed text makes the JSONObject constructor throw, and null is
            // returned.
            jsonObject = new JSONObject(jsonString);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 获取标题栏配置的数据
     */
    public static JSONObject getTitleBarSetting(String filePath, String pageName) {
        JSONObject data = null;

        try {
            JSONObject jsonObject = readJsonFile(filePath);

            String languageMark = getLanguageMark();
            JSONObject setting;
            // 获取语言配置
            if (jsonObject.isNull(languageMark)) {
                // 没有对应语言，则从default中获取
                setting = jsonObject.getJSONObject("default");
            } else {
                setting = jsonObject.getJSONObject(languageMark);
            }
            data = setting.getJSONObject(pageName);
        }catch (Throwable t){

        }

        return data;
    }

    /**
     * 返回当前语言环境标识
     *
     * @return "en" 或 "cn"
     */
    private static String getLanguageMark() {
        String mark = "cn";
        String lang = Locale.getDefault().getLanguage();
        // Only "en" maps to "en"; every other language, such as "fr", gets "cn".
        if (lang.toLowerCase().equals("en")) {
            mark = "en";
        }
        return mark;
    }

    /**
     * 生成通用设备要发送的控制命令
     *
     * @param filePath    设备模版配置JSON文件
     * @param commandName 控制命令
     * @param params      控制命令需要设置的参数名
     * @return 16进制命令字符串
     */
    public static String getCmdDataForGeneralDevice(String filePath, String commandName, ArrayList<String> params) {
        StringBuilder sbCmd = new StringBuilder();
        try {
            JSONObject jsonObject = readJsonFile(filePath);

            jsonObject = jsonObject.getJSONObject("command");
            // 包含两个字段："code"和"param_site"
            JSONObject jsonCmd = jsonObject.getJSONObject(commandName);

            JSONArray codeArray = jsonCmd.getJSONArray("code");
            JSONArray paramSite = jsonCmd.getJSONArray("param_site");

            // 只拼接第0,1,2,3,4,5,6数据（7，8及之后的根据实际情况判断）
            for (int i = 0; i < 7; i++) {
                // Field 2 keeps its first hex digit, then gets a fixed "1" and then the two-digit
                // hex sequence number. For example, code[2]="20" with sequence 10 gives "21" then
                // "0a", and sequence 100 gives "64".
                if (2 == i) {
                    // 保留原数据第一位，第二位固定为1
                    sbCmd.append(codeArray.getString(i).substring(0, 1));
                    sbCmd.append("1");
                    // 数据包序列号，两位16进制
                    String numberStr = Integer.toString(getPackageNumber(), 16);
                    if (numberStr.length() < 2) {
                        numberStr = "0" + numberStr;
                    }
                    sbCmd.append(numberStr);
                } else {
                    sbCmd.append(codeArray.getString(i));
                }

            }

            // param_site为空时直接使用code中的第7项，否则根据参数组装数据
            int paramSiteLength = paramSite.length();
            // With no widths, code[7] is appended as is. With widths but null or empty params, no
            // body is added at all.
            if (paramSiteLength == 0) {
                // 直接使用code中的第7项数据
                sbCmd.append(codeArray.getString(7));
            } else if (params != null && !params.isEmpty()) {
                // 根据参数组装数据
                StringBuffer paramBody = new StringBuffer();

                String binString, tmpString;
                int val, binStringLen, len, bin;

                int size = params.size();
                for (int i = 0; i < size; i++) {
                    // Each param must be a decimal integer. Its width comes from param_site at the
                    // same index, so more params than widths throws and returns "".
                    val = Integer.valueOf(params.get(i));
                    binString = Integer.toBinaryString(val);
                    bin = paramSite.getInt(i);

                    // 二进制字符串长度
                    binStringLen = binString.length();

                    // 是否进行补位操作
                    len = bin - binStringLen;

                    // 填充二进制的数据比原来的要长，需要进行填充
                    if (len > 0) {
                        for (int j = 0; j < len; j++) {
                            paramBody.append("0");
                        }
                        paramBody.append(binString);
                    } else {
                        // 不进行补位操作，比如bin:2 二进制数据:111
                        paramBody.append(binString.substring(0, bin));
                    }
                }

                // 补足为8位的整数倍（在前面补0）
                len = paramBody.toString().length() % 8;
                if (len > 0) {
                    int cnt = 8 - len;
                    for (int i = 0; i < cnt; i++) {
                        paramBody.insert(0, "0");
                    }
                }

                // 每8位二进制转换为1个字节的16进制字符串
                int subLen = paramBody.length();
                for (int i = 0; i < subLen; i = i + 8) {
                    tmpString = paramBody.substring(i, i + 8);
                    val = Integer.valueOf(tmpString, 2);
                    // A value below 256 gives one or two hex digits, so the substring branch keeps
                    // both.
                    String str = Integer.toHexString(val);
                    if (str.length() < 2) {
                        sbCmd.append("0");
                        sbCmd.append(str);
                    } else {
                        sbCmd.append(str.substring(str.length() - 2));
                    }
                }
            }

            // 获取CheckSum
            byte checksum = BinaryUtils.byteCheckSum(sbCmd.toString());
            // A negative byte sign-extends, so for example -100 becomes "ffffff9c", and only the
            // last two digits "9c" are kept.
            String str = Integer.toHexString(checksum);
            if (str.length() < 2) {
                sbCmd.append("0");
                sbCmd.append(str);
            } else {
                sbCmd.append(str.substring(str.length() - 2));
            }
        } catch (Throwable e) {
            // Any failure returns an empty string, which the caller refuses as an invalid command.
            e.printStackTrace();
            return "";
        }
        return sbCmd.toString();
    }

    /**
     * 生成通用设备要发送的控制命令（序列号位于第2项数据之前）
     *
     * @param filePath    设备模版配置JSON文件
     * @param commandName 控制命令
     * @param params      控制命令需要设置的参数名
     * @return 16进制命令字符串
     */
    public static String getDesaiCmdDataForGeneralDevice(String filePath, String commandName, ArrayList<String> params) {
        // This builder matches getCmdDataForGeneralDevice except for field 2. Here the sequence
        // number comes first, so code[2]="20" with sequence 10 gives "0a21".
        StringBuilder sbCmd = new StringBuilder();
        try {
            JSONObject jsonObject = readJsonFile(filePath);

            jsonObject = jsonObject.getJSONObject("command");
            // 包含两个字段："code"和"param_site"
            JSONObject jsonCmd = jsonObject.getJSONObject(commandName);

            JSONArray codeArray = jsonCmd.getJSONArray("code");
            JSONArray paramSite = jsonCmd.getJSONArray("param_site");

            // 只拼接第0,1,2,3,4,5,6数据（7，8及之后的根据实际情况判断）
            for (int i = 0; i < 7; i++) {
                if (2 == i) {
                    // 数据包序列号，两位16进制
                    String numberStr = Integer.toString(getPackageNumber(), 16);
                    if (numberStr.length() < 2) {
                        numberStr = "0" + numberStr;
                    }
                    sbCmd.append(numberStr);
                    // 保留原数据第一位，第二位固定为1
                    sbCmd.append(codeArray.getString(i).substring(0, 1));
                    sbCmd.append("1");
                } else {
                    sbCmd.append(codeArray.getString(i));
                }

            }

            // param_site为空时直接使用code中的第7项，否则根据参数组装数据
            int paramSiteLength = paramSite.length();
            if (paramSiteLength == 0) {
                // 直接使用code中的第7项数据
                sbCmd.append(codeArray.getString(7));
            } else if (params != null && !params.isEmpty()) {
                // 根据参数组装数据
                StringBuffer paramBody = new StringBuffer();

                String binString, tmpString;
                int val, binStringLen, len, bin;

                int size = params.size();
                for (int i = 0; i < size; i++) {
                    val = Integer.valueOf(params.get(i));
                    binString = Integer.toBinaryString(val);
                    bin = paramSite.getInt(i);

                    // 二进制字符串长度
                    binStringLen = binString.length();

                    // 是否进行补位操作
                    len = bin - binStringLen;

                    // 填充二进制的数据比原来的要长，需要进行填充
                    if (len > 0) {
                        for (int j = 0; j < len; j++) {
                            paramBody.append("0");
                        }
                        paramBody.append(binString);
                    } else {
                        // 不进行补位操作，比如bin:2 二进制数据:111
                        paramBody.append(binString.substring(0, bin));
                    }
                }

                // 补足为8位的整数倍（在前面补0）
                len = paramBody.toString().length() % 8;
                if (len > 0) {
                    int cnt = 8 - len;
                    for (int i = 0; i < cnt; i++) {
                        paramBody.insert(0, "0");
                    }
                }

                // 每8位二进制转换为1个字节的16进制字符串
                int subLen = paramBody.length();
                for (int i = 0; i < subLen; i = i + 8) {
                    tmpString = paramBody.substring(i, i + 8);
                    val = Integer.valueOf(tmpString, 2);
                    String str = Integer.toHexString(val);
                    if (str.length() < 2) {
                        sbCmd.append("0");
                        sbCmd.append(str);
                    } else {
                        sbCmd.append(str.substring(str.length() - 2));
                    }
                }
            }

            // 获取CheckSum
            byte checksum = BinaryUtils.byteCheckSum(sbCmd.toString());
            String str = Integer.toHexString(checksum);
            if (str.length() < 2) {
                sbCmd.append("0");
                sbCmd.append(str);
            } else {
                sbCmd.append(str.substring(str.length() - 2));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }

        return sbCmd.toString();
    }

    /**
     * 获取通用设备返回数据消息体包含的参数及参数值
     *
     * @param filePath    设备模版配置JSON文件
     * @param msgType     消息类型（16进制字符串格式）
     * @param msgBodyHex  消息数据体（16进制字符串格式）
     * @return {"type1" : {"param1":"value1", "param2":"value2"}}
     */
    public static HashMap<String, JSONObject> getResultDataForGeneralDevice(String filePath, String msgType, String msgBodyHex) {
        // Decodes a reply by cutting its bit string into consecutive fields of the configured
        // widths. For example, a binary string "00001010" with widths [4,4] gives the two names 0
        // and 10.
        String resultTypeName = null;
        JSONObject jsonData = new JSONObject();

        try {
            JSONObject jsonObject = readJsonFile(filePath);

            // 通过原协议的数据类型（作为type），可以获得模版配置协议对应的type名称
            JSONObject jsonResultType = jsonObject.getJSONObject("result_type");
            // A message type missing from result_type throws here. resultTypeName then stays null,
            // and the method returns null.
            resultTypeName = jsonResultType.getString(msgType);
            // 根据给定的msgType从JSON文件中获取约定的参数名和期望位长度
            JSONObject jsonResult = jsonObject.getJSONObject(resultTypeName);
            JSONArray paramName = jsonResult.getJSONArray("param_name");
            JSONArray paramSite = jsonResult.getJSONArray("param_site");
            // 将消息体转为二进制字符串
            String binary = BinaryUtils.hexString2binaryString(msgBodyHex);

            int valIndex = 0;
            int valLength, val;
            String valString;
            int size = paramName.length();
            // One field is read per name, so widths beyond the name count are ignored, as are bits
            // beyond the sum of the widths. A body with too few bits throws.
            for (int i = 0; i < size; i++) {
                valLength = paramSite.getInt(i);
                // 根据数据长度截取合适数据
                valString = binary.substring(valIndex, valIndex + valLength);
                // 更新位置
                valIndex += valLength;
                // 转为int,作为实际收到的参数值
                val = Integer.valueOf(valString, 2);
                jsonData.put(paramName.getString(i), val);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Cleared so that a partly filled result is never returned, even when the type name
            // was already found.
            jsonData = null;
        }

        HashMap<String, JSONObject> resultData = null;
        // When not null, the map always holds exactly one entry, which callers read by taking
        // index 0.
        if (resultTypeName != null && jsonData != null) {
            resultData = new HashMap<String, JSONObject>();
            resultData.put(resultTypeName, jsonData);
        }

        return resultData;
    }
}
