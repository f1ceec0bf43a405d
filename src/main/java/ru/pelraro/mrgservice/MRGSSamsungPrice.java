/*
 * Holds USD prices of Samsung items by group id and item id. They are loaded once from the
 * MRGSSamsungItems.xml asset when the instance is first requested, and addProductPrice can add
 * more at run time. getPrice looks a price up and answers -1.0 when the group or item is unknown.
 * The XML is read with a pull parser: parse walks the root element, readGroup each Group and
 * readItem each Item. Each of these methods leaves the parser on the tag after the element it
 * consumed.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MRGSSamsungPrice {
    private static MRGSSamsungPrice mInstance;
    private Context mContext;
    /**
     * Both levels are ConcurrentHashMap, which rejects null group and item ids with a
     * NullPointerException.
     */
    private final Map<String, Map<String, Double>> mPrices = new ConcurrentHashMap<String, Map<String, Double>>();

    private MRGSSamsungPrice(Context context) {
        mContext = context;
    }

    /**
     * Synchronized, so the asset is read at most once. A failed read is logged and not retried,
     * and prices parsed before the failure stay in the map.
     */
    public static synchronized MRGSSamsungPrice instance() {
        if (mInstance == null) {
            mInstance = new MRGSSamsungPrice(MRGService.getAppContext());
            boolean ok = mInstance.readPrices();
            MRGSLog.v("readPrices result: " + ok);
        }
        return mInstance;
    }

    /**
     * A null or empty group id stands for the default group, so addProductPrice("", "coins", 0.99)
     * files the price under MRGSSamsungBilling.getDefaultGroupId(). An existing price for the same
     * item is replaced.
     */
    public void addProductPrice(String groupId, final String itemId, final double priceInUSD) {
        if (groupId == null || groupId.length() == 0) {
            groupId = MRGSSamsungBilling.getDefaultGroupId();
        }
        if (mPrices.containsKey(groupId))
            mPrices.get(groupId).put(itemId, priceInUSD);
        else
            mPrices.put(groupId, new ConcurrentHashMap<String, Double>() {{put(itemId, priceInUSD);}});
    }

    /**
     * The group id is matched as given, without the default-group substitution that
     * addProductPrice applies.
     */
    double getPrice(String groupId, String itemId) {
        double d = -1.0;
        if (mPrices.containsKey(groupId))
        {
            Map<String, Double> group = mPrices.get(groupId);
            if (group.containsKey(itemId))
                d = group.get(itemId);
        }
        return d;
    }

    /**
     * Any exception, including a missing asset or a price that is not a number, is logged and
     * turns into false.
     */
    private boolean readPrices() {
        try {
            return parse(mContext.getAssets().open("MRGSSamsungItems.xml"));
        } catch (XmlPullParserException e) {
            MRGSLog.error("SamsungItems.xml parsing error - " + e.getMessage(), e);
        } catch (IOException e) {
            MRGSLog.error("SamsungItems.xml read file error - " + e.getMessage(), e);
        } catch (Throwable e) {
            MRGSLog.error("SamsungItems.sml other error - " + e.getMessage(), e);
        }
        return false;
    }

    private static final String NS = null;

    /**
     * Expects SamsungItems as the root holding Group elements. After each readGroup the parser
     * already stands on the next Group start or on the closing root tag, which ends the loop. The
     * stream is closed even when parsing throws.
     */
    private boolean parse(InputStream is) throws IOException, XmlPullParserException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput( new InputStreamReader(is));

            xpp.nextTag();
            xpp.require(XmlPullParser.START_TAG, NS, "SamsungItems");
            xpp.nextTag();
            while (!xpp.getName().equals("SamsungItems") && xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    readGroup(xpp);
                }
            }
            xpp.require(XmlPullParser.END_TAG, NS, "SamsungItems");
        } finally {
            is.close();
        }
        return true;
    }

    /**
     * Only the id attribute is kept. A Group without one leaves groupId null, and the map rejects
     * that with an exception that ends loading.
     */
    private void readGroup(XmlPullParser xpp) throws IOException, XmlPullParserException {
        xpp.require(XmlPullParser.START_TAG, NS, "Group");

        final int attrCount = xpp.getAttributeCount();
        String groupId = null;
        for (int i = 0; i < attrCount; i++) {
            final String name = xpp.getAttributeName(i);
            final String value = xpp.getAttributeValue(i);
            if (name.equals("id")) {
                groupId = value;
            }
        }

        xpp.nextTag();
        // Each readItem call leaves the parser on the next Item start or on the Group end tag. The
        // nextTag after the loop moves past that end tag for parse.
        while (!xpp.getName().equals("Group") && xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (xpp.getEventType() == XmlPullParser.START_TAG) {
                final Item item = readItem(xpp);
                if (!mPrices.containsKey(groupId)) {
                    mPrices.put(groupId, new ConcurrentHashMap<String, Double>());
                }
                mPrices.get(groupId).put(item.id, item.price);
            }
        }
        xpp.require(XmlPullParser.END_TAG, NS, "Group");
        xpp.nextTag();
    }

    /**
     * An Item must be empty: the tag after its start has to be its own end tag, or require throws.
     * A missing price stays 0.0, and a non-numeric one throws NumberFormatException.
     */
    private Item readItem(XmlPullParser xpp) throws IOException, XmlPullParserException {
        xpp.require(XmlPullParser.START_TAG, NS, "Item");

        final int attrCount = xpp.getAttributeCount();
        final Item result = new Item();
        for (int i = 0; i < attrCount; i++) {
            final String name = xpp.getAttributeName(i);
            final String value = xpp.getAttributeValue(i);
            if (name.equals("id"))
                result.id = value;
            else if (name.equals("price"))
                result.price = Double.parseDouble(value);
        }

        xpp.nextTag();
        xpp.require(XmlPullParser.END_TAG, NS, "Item");
        xpp.nextTag();
        return result;
    }

    private class Item{
        String id;
        double price;
    }
}
