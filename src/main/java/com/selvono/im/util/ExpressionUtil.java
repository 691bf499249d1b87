/*
 * Turns emoji tokens in chat text into ImageSpans. A caller-supplied regex finds the tokens, and
 * each matched text is used as a field name of R.drawable, read by reflection to get the image
 * resource id. getExpressionString drives the recursive dealExpression, which stops at the first
 * error. The txtToFace overloads loop over all matches and skip only a token that fails.
 */
package com.selvono.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.selvono.utils.LogUtil;
import com.selvono.xsimple.dms.formal.R;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天表情 相关
 * 
 */
 public class ExpressionUtil {
    /**
     * Each call makes a new matcher over the whole string, skips matches that begin before start,
     * spans the first remaining one, recurses from its end and then breaks. Example: a
     * 15-character string has tokens at 2 and 10, each 5 long. The first call spans 2-7 and
     * recurses with start 7. That call skips the match at 2, spans 10-15 and stops, since 15 is
     * not below the length. Recursion depth grows by one per token.
     */
    public static void dealExpression(Context context,
            SpannableString spannableString, Pattern patten, int start)
            throws Exception {
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            // A matched token with no drawable field of the same name throws NoSuchFieldException.
            // That leaves this method and stops all later tokens.
            Field field = R.drawable.class.getDeclaredField(key);
            int resId_str = Integer.parseInt(field.get(null).toString());

            int resId = resId_str;
            // A zero id skips the token but keeps scanning in this call.
            if (resId == 0) {
                continue;
            }
            Bitmap bitmap = BitmapFactory
                    .decodeResource(context.getResources(), resId);
            Drawable drawable = null;
            try {
                drawable = new BitmapDrawable(bitmap);
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            } catch (Exception e) {
            	LogUtil.exception(e);
            }
            ImageSpan imageSpan = new ImageSpan(drawable);
            int end = matcher.start() + key.length();
            spannableString.setSpan(imageSpan, matcher.start(), end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Recurses only when characters remain after the token. The break below then ends this
            // call, because later tokens belong to the recursive call.
            if (end < spannableString.length()) { // 如果整个字符串还未验证完，则继续。。
                dealExpression(context, spannableString, patten, end);
            }
            break;
        }
    }

    /**
     * Null text becomes empty. The pattern is case-insensitive but the field lookup is not, so a
     * match that differs in case from the field name throws and ends processing. Spans already set
     * stay in the returned string.
     */
    public static SpannableString getExpressionString(Context context,
            String messageContent, String zhengze) {
        if (messageContent == null) {
            messageContent = "";
        }
        SpannableString spannableString = new SpannableString(messageContent);
        Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE); // 通过传入的正则表达式来生成一个pattern
        try {
            dealExpression(context, spannableString, sinaPatten, 0);
        } catch (Exception e) {
            LogUtil.w("dealExpression", "exeption", e);
        }
        return spannableString;
    }
    
    /**
     * 识别表情
     **/
    public static SpannableString txtToFace(Context context,
            String messageContent, String pattern_str) {
        // Width and height of 0 select bitmap-sized spans in the full overload.
        return txtToFace(context, messageContent, pattern_str, 0, 0);
    }
    
    /**
     * 识别表情
     **/
    public static SpannableString txtToFace(Context context,
            SpannableString messageContent, String pattern_str) {
        return txtToFace(context, messageContent, pattern_str, 0, 0);
    }
    
    /**
     * 识别表情
     * 
     * @param parm
     *            messageContent
     * @return SpannableString
     **/
    public static SpannableString txtToFace(Context context,
            String messageContent, String pattern_str, int wight, int height) {
        // Builds a new SpannableString and spans every match. A failure on one token is logged,
        // and the loop moves on to the next.
        if (messageContent == null) {
            messageContent = "";
        }
        Pattern p = Pattern.compile(pattern_str);
        Matcher m = p.matcher(messageContent);
        SpannableString spannableString = new SpannableString(messageContent); // 将字符串实例化。

        while (m.find()) {
            try {
                Class<R.drawable> c = R.drawable.class;
                final String key = m.group();
                Field field = c.getDeclaredField(key);
                int resId_str = Integer.parseInt(field.get(null).toString());
                int resId = resId_str;
                Drawable d = context.getResources().getDrawable(resId);
                // Sized drawable aligned to the text baseline, used when both width and height are
                // non-zero.
                d.setBounds(0, 0, wight, height);
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

                // If either size is 0, the span is rebuilt from the decoded bitmap at its own
                // size, with ImageSpan's default bottom alignment.
                if (wight == 0 || height == 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(
                            context.getResources(), resId);
                    span = new ImageSpan(context, bitmap);
                }

                int end = m.start() + key.length();
                spannableString.setSpan(span, m.start(), end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // 通过正则匹配来实现表情
            } catch (Exception e) {
                LogUtil.exception(e);
            }
        }
        return spannableString;
    }
    
    /**
     * 识别表情
     * 
     * @param parm
     *            messageContent
     * @return SpannableString
     **/
    public static SpannableString txtToFace(Context context,
            SpannableString messageContent, String pattern_str, int wight, int height) {
       
        Pattern p = Pattern.compile(pattern_str);
        Matcher m = p.matcher(messageContent);
        // Spans are added to the caller's object, which is also the return value.
        SpannableString spannableString = messageContent; // 将字符串实例化。

        while (m.find()) {
            try {
                Class<R.drawable> c = R.drawable.class;
                final String key = m.group();
                Field field = c.getDeclaredField(key);
                int resId_str = Integer.parseInt(field.get(null).toString());
                int resId = resId_str;
                Drawable d = context.getResources().getDrawable(resId);
                d.setBounds(0, 0, wight, height);
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

                if (wight == 0 || height == 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(
                            context.getResources(), resId);
                    span = new ImageSpan(context, bitmap);
                }

                int end = m.start() + key.length();
                spannableString.setSpan(span, m.start(), end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // 通过正则匹配来实现表情
            } catch (Exception e) {
                LogUtil.exception(e);
            }
        }
        return spannableString;
    }
    
    
    /**
     * Same one-token-per-call recursion as the unsized dealExpression, but every drawable gets
     * bounds of width by height, so 0 for either gives zero-sized bounds. Errors while creating or
     * setting the span are caught here, so only the lookup and decode steps can throw to the
     * caller.
     */
    public static void dealExpression(Context context,
			SpannableString spannableString, Pattern patten, int start, int width, int height)
			throws Exception {
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			if (matcher.start() < start) {
				continue;
			}
			Field field = R.drawable.class.getDeclaredField(key);
			int resId_str = Integer.parseInt(field.get(null).toString());

			int resId = resId_str;
			if (resId == 0) {
				continue;
			}
			Bitmap bitmap = BitmapFactory
					.decodeResource(context.getResources(), resId);
			Drawable drawable = null;
			try {
				drawable = new BitmapDrawable(bitmap);
				drawable.setBounds(0, 0, width, height);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
			try {
				ImageSpan imageSpan = new ImageSpan(drawable);
				int end = matcher.start() + key.length();
				spannableString.setSpan(imageSpan, matcher.start(), end,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				if (end < spannableString.length()) { // 如果整个字符串还未验证完，则继续。。
					dealExpression(context, spannableString, patten, end, width, height);
				}
			} catch (Exception e) {
				LogUtil.exception(e);
			}
			break;
		}
	}

    /**
     * Like the unsized getExpressionString, but with span bounds fixed by width and height.
     */
    public static SpannableString getExpressionString(Context context,
			String messageContent, String zhengze, int width, int height) {
		if (messageContent == null) {
			messageContent = "";
		}
		SpannableString spannableString = new SpannableString(messageContent);
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE); // 通过传入的正则表达式来生成一个pattern
		try {
			dealExpression(context, spannableString, sinaPatten, 0, width, height);
		} catch (Exception e) {
			LogUtil.w("dealExpression", "exeption", e);
		}
		return spannableString;
	}
    
    

}
