/*
 * Static helpers with no shared state except the counter behind transaction ids. The contact and
 * pinyin helpers together give each contact a name, a number and an index letter.
 */
package com.telleria.zkgj.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;

import com.telleria.zkgj.model.Personal;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class Utils {

    /**
     * Shared by all threads; incrementAndGet gives each caller a distinct value.
     */
    private static final AtomicLong TRANSACTIONS = new AtomicLong();

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // 读取手机通讯录: 姓名和号码
    public static ArrayList<Personal> getAllContacts(Context context) {
        ArrayList<Personal> contacts = new ArrayList<>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // Columns 0 and 1 follow the projection order, name then number. A null cursor from query
        // skips both the loop and the close.
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                contacts.add(new Personal(cursor.getString(0), cursor.getString(1)));
            }
        }
        return contacts;
    }

    // 名字首字的拼音首字母(大写), 英文字母为其本身, 其余为 #
    public static String getFirstPinYin(String name) {
        if (isEmpty(name)) {
            return "#";
        }
        char first = name.charAt(0);
        if ((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z')) {
            return String.valueOf(Character.toUpperCase(first));
        }
        // Returns null for a character with no Chinese reading, such as é, which then falls to #.
        // For a character with several readings only the first is used, so 张 gives Z.
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first);
        if (pinyin != null && pinyin.length > 0) {
            return String.valueOf(Character.toUpperCase(pinyin[0].charAt(0)));
        }
        return "#";
    }

    // 微信请求的唯一标志
    public static String buildTransaction(String type) {
        // The id is the type prefix, then the millisecond clock, then the counter, so two ids made
        // in the same millisecond still differ.
        return type + System.currentTimeMillis() + TRANSACTIONS.incrementAndGet();
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 100 keeps no alpha channel. With needRecycle true, the bitmap is
        // recycled right after, so the caller must not draw it again.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
