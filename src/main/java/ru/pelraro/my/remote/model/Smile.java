/*
 * Keeps a catalogue of emoticons, each linking a text descriptor and a typed code to drawable
 * resources, and turns typed codes in message text into inline icons. Three read-only lookup
 * tables are built once in static initializers: one keyed by descriptor for the current set, one
 * keyed by typed code that is derived from it, and one for an older set keyed by descriptor only.
 * findSmiles goes through the code table in insertion order and places an ImageSpan over each
 * occurrence, settling overlaps between codes as it goes. Instances can also be passed between
 * Android components as Parcelables, and getTag turns one into a markup tag built from its
 * descriptor.
 */
package ru.pelraro.my.remote.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import ru.pelraro.my.R;

/**
 * The fields are public and not final. The maps below are wrapped read-only, but that only blocks
 * changes to the maps themselves, not to the Smile objects stored in them.
 */
public class Smile implements Parcelable {

    /**
     * Key under which the entry is stored in MSMILE_MAP or OLDSMILE_MAP. getTag also places it in
     * the type attribute.
     */
    public String descriptor;
    /**
     * The literal text findSmiles searches for in a message. For entries built with the
     * two-argument constructor it equals the descriptor.
     */
    public String code;
    /**
     * Drawable resource that findSmiles shows inline in place of the code.
     */
    public int iconId;
    /**
     * Second drawable. Constructors that take a single id copy iconId into it.
     */
    public int largeImageId;

    /**
     * Each alternative captures one typed code in its own group and then consumes any following
     * spaces, tabs, vertical tabs or form feeds, but not line breaks. The 26 alternatives appear
     * in the same order as the MSMILE_MAP entries, so group n holds the code of the n-th entry;
     * for example, group 9 is "]:)" for the devil entry.
     */
    public static final Pattern SMILE_TAG_PATTERN = Pattern.compile("" +
            "(:\\))[ \\t\\x0B\\f]*|(:D)[ \\t\\x0B\\f]*|(:\\()[ \\t\\x0B\\f]*|(:S)[ \\t\\x0B\\f]*|(oO)[ \\t\\x0B\\f]*|(;\\))[ \\t\\x0B\\f]*" +
            "|(\\(love\\))[ \\t\\x0B\\f]*|(\\(grin\\))[ \\t\\x0B\\f]*|(]:\\))[ \\t\\x0B\\f]*|(\\(heart\\))[ \\t\\x0B\\f]*|(\\(angel\\))[ \\t\\x0B\\f]*" +
            "|(;\\()[ \\t\\x0B\\f]*|(\\(sun\\))[ \\t\\x0B\\f]*|(:\\*)[ \\t\\x0B\\f]*|(\\|-\\))[ \\t\\x0B\\f]*|(\\(cool\\))[ \\t\\x0B\\f]*" +
            "|(:x)[ \\t\\x0B\\f]*|(\\(puke\\))[ \\t\\x0B\\f]*|(\\(angry\\))[ \\t\\x0B\\f]*|(\\(hugs\\))[ \\t\\x0B\\f]*|(\\(sick\\))[ \\t\\x0B\\f]*" +
            "|(\\(facepalm\\))[ \\t\\x0B\\f]*|(\\(wait\\))[ \\t\\x0B\\f]*|(\\(kitty\\))[ \\t\\x0B\\f]*|(\\(tongue\\))[ \\t\\x0B\\f]*|(\\(gift\\))[ \\t\\x0B\\f]*"
    );

    /**
     * Leaves both strings null and both ids 0. hashCode allows for a null descriptor.
     */
    public Smile() {  }

    /**
     * Reads the values in exactly the order writeToParcel writes them (two ints, then two
     * strings). Changing one side without the other would mix up the fields.
     */
    public Smile(Parcel source) {
        iconId      = source.readInt();
        largeImageId = source.readInt();
        descriptor  = source.readString();
        code        = source.readString();
    }

    /**
     * Used for entries that have only a descriptor. For example, new Smile(":ok:", id) gives
     * iconId == largeImageId == id and code ":ok:".
     */
    public Smile(String descriptor, int smileId) {
        this(descriptor, smileId, smileId, descriptor);
    }

    /**
     * Argument order differs from field order: smileId goes to iconId, bigId to largeImageId, and
     * code is last.
     */
    public Smile(String descriptor, int smileId, int bigId, String code) {
        this.iconId = smileId;
        this.descriptor = descriptor;
        this.code = code;
        this.largeImageId = bigId;
    }

    /**
     * Current emoticon set, keyed by descriptor. It is made read-only after filling, so later put
     * calls throw UnsupportedOperationException.
     */
    public static final Map<String, Smile> MSMILE_MAP;
    static {
        // The insertion order kept here becomes the order of SMILE_MAP_BY_CODE, and so the order
        // of findSmiles's passes. That order decides which code claims a region first when codes
        // overlap.
        Map<String, Smile> msmilemapMod = new LinkedHashMap<String, Smile>();
        msmilemapMod.put(":msmile:smiley:", new Smile(":msmile:smiley:", R.drawable.smile_smiley, R.drawable.smile_smiley_big, ":)"));
        msmilemapMod.put(":msmile:laugh:", new Smile(":msmile:laugh:", R.drawable.smile_laugh, R.drawable.smile_laugh_big, ":D"));
        msmilemapMod.put(":msmile:sad:", new Smile(":msmile:sad:", R.drawable.smile_sad, R.drawable.smile_sad_big, ":("));
        msmilemapMod.put(":msmile:blushed:", new Smile(":msmile:blushed:", R.drawable.smile_blushed, R.drawable.smile_blushed_big, ":S"));
        msmilemapMod.put(":msmile:surprised:", new Smile(":msmile:surprised:", R.drawable.smile_surprised, R.drawable.smile_surprised_big, "oO"));
        msmilemapMod.put(":msmile:winking:", new Smile(":msmile:winking:", R.drawable.smile_winking, R.drawable.smile_winking_big, ";)"));
        msmilemapMod.put(":msmile:hearteyes:", new Smile(":msmile:hearteyes:", R.drawable.smile_hearteyes, R.drawable.smile_hearteyes_big, "(love)"));
        msmilemapMod.put(":msmile:grin:", new Smile(":msmile:grin:", R.drawable.smile_grin, R.drawable.smile_grin_big, "(grin)"));
        msmilemapMod.put(":msmile:devil:", new Smile(":msmile:devil:", R.drawable.smile_devil, R.drawable.smile_devil_big, "]:)"));
        msmilemapMod.put(":msmile:heart:", new Smile(":msmile:heart:", R.drawable.smile_heart, R.drawable.smile_heart_big, "(heart)"));
        msmilemapMod.put(":msmile:innocent:", new Smile(":msmile:innocent:", R.drawable.smile_innocent, R.drawable.smile_innocent_big, "(angel)"));
        msmilemapMod.put(":msmile:crying:", new Smile(":msmile:crying:", R.drawable.smile_crying, R.drawable.smile_crying_big, ";("));
        msmilemapMod.put(":msmile:sun:", new Smile(":msmile:sun:", R.drawable.smile_sun, R.drawable.smile_sun_big, "(sun)"));
        msmilemapMod.put(":msmile:kissheart:", new Smile(":msmile:kissheart:", R.drawable.smile_kissheart, R.drawable.smile_kissheart_big, ":*"));
        msmilemapMod.put(":msmile:sleepy:", new Smile(":msmile:sleepy:", R.drawable.smile_sleepy, R.drawable.smile_sleepy_big, "|-)"));
        msmilemapMod.put(":msmile:cool:", new Smile(":msmile:cool:", R.drawable.smile_cool, R.drawable.smile_cool_big, "(cool)"));
        msmilemapMod.put(":msmile:sealed:", new Smile(":msmile:sealed:", R.drawable.smile_sealed, R.drawable.smile_sealed_big, ":x"));
        msmilemapMod.put(":msmile:puking:", new Smile(":msmile:puking:", R.drawable.smile_puking, R.drawable.smile_puking_big, "(puke)"));
        msmilemapMod.put(":msmile:angry:", new Smile(":msmile:angry:", R.drawable.smile_angry, R.drawable.smile_angry_big, "(angry)"));
        msmilemapMod.put(":msmile:hugs:", new Smile(":msmile:hugs:", R.drawable.smile_hugs, R.drawable.smile_hugs_big, "(hugs)"));
        msmilemapMod.put(":msmile:ill:", new Smile(":msmile:ill:", R.drawable.smile_ill, R.drawable.smile_ill_big, "(sick)"));
        msmilemapMod.put(":msmile:facepalm:", new Smile(":msmile:facepalm:", R.drawable.smile_facepalm, R.drawable.smile_facepalm_big, "(facepalm)"));
        msmilemapMod.put(":msmile:wait:", new Smile(":msmile:wait:", R.drawable.smile_wait, R.drawable.smile_wait_big, "(wait)"));
        msmilemapMod.put(":msmile:kitty:", new Smile(":msmile:kitty:", R.drawable.smile_kitty, R.drawable.smile_kitty_big, "(kitty)"));
        msmilemapMod.put(":msmile:tongue:", new Smile(":msmile:tongue:", R.drawable.smile_tongue, R.drawable.smile_tongue, "(tongue)"));
        msmilemapMod.put(":msmile:gift:", new Smile(":msmile:gift:", R.drawable.smile_present, R.drawable.smile_present_big, "(gift)"));
        MSMILE_MAP = Collections.unmodifiableMap(msmilemapMod);
    }
    /**
     * Reverse index from typed code to entry. It holds 26 entries because every code in MSMILE_MAP
     * differs from the others.
     */
    public static final Map<String, Smile> SMILE_MAP_BY_CODE;
    static {
        Map<String, Smile> smilemapByCode = new LinkedHashMap<String, Smile>();
        // Relies on the static blocks running in source order. If this block ran before MSMILE_MAP
        // was assigned, the loop would read a null map.
        for (Smile smile : MSMILE_MAP.values()) {
            smilemapByCode.put(smile.code, smile);
        }
        SMILE_MAP_BY_CODE = Collections.unmodifiableMap(smilemapByCode);
    }

    /**
     * Older emoticon set, keyed by descriptor only. It is looked up only through
     * getOldSmileByDescriptor, and findSmiles never matches its entries.
     */
    public final static Map<String, Smile> OLDSMILE_MAP;
    static {
        Map<String, Smile> oldSmilesMap = new LinkedHashMap<String, Smile>();
        // Each entry uses the two-argument constructor, so code equals descriptor and both
        // drawable ids are the same. Keys are category-prefixed strings, and the same drawable can
        // appear under several keys.
        oldSmilesMap.put(":Колобки:Уррра!:", new Smile(":Колобки:Уррра!:", R.drawable.yahoo));
        oldSmilesMap.put(":Колобки:Ой, ё:", new Smile(":Колобки:Ой, ё:", R.drawable.shok));
        oldSmilesMap.put(":Колобки:Улыбаюсь:", new Smile(":Колобки:Улыбаюсь:", R.drawable.smile));
        oldSmilesMap.put(":Колобки:Подмигиваю:", new Smile(":Колобки:Подмигиваю:", R.drawable.wink));
        oldSmilesMap.put(":Колобки:Улыбка до ушей:", new Smile(":Колобки:Улыбка до ушей:", R.drawable.biggrin));
        oldSmilesMap.put(":Колобки:Лопну от смеха:", new Smile(":Колобки:Лопну от смеха:", R.drawable.rofl));
        oldSmilesMap.put(":Колобки:Целую:", new Smile(":Колобки:Целую:", R.drawable.kiss_mini));
        oldSmilesMap.put(":Колобки:Рыдаю:", new Smile(":Колобки:Рыдаю:", R.drawable.cray));
        oldSmilesMap.put(":Колобки:Дарю цветочек:", new Smile(":Колобки:Дарю цветочек:", R.drawable.give_rose));
        oldSmilesMap.put(":Колобки:Ок!:", new Smile(":Колобки:Ок!:", R.drawable.good));
        oldSmilesMap.put(":Колобки:В печали:", new Smile(":Колобки:В печали:", R.drawable.sad));
        oldSmilesMap.put(":Колобки:Дразнюсь:", new Smile(":Колобки:Дразнюсь:", R.drawable.blum));
        oldSmilesMap.put(":Колобки:Смущаюсь:", new Smile(":Колобки:Смущаюсь:", R.drawable.blush));
        oldSmilesMap.put(":Колобки:Ангелочек:", new Smile(":Колобки:Ангелочек:", R.drawable.angel));
        oldSmilesMap.put(":Колобки:Чертовски злюсь:", new Smile(":Колобки:Чертовски злюсь:", R.drawable.diablo));
        oldSmilesMap.put(":Колобки:Слушаю музыку:", new Smile(":Колобки:Слушаю музыку:", R.drawable.music));
        oldSmilesMap.put(":Колобки:Я круче:", new Smile(":Колобки:Я круче:", R.drawable.dirol));
        oldSmilesMap.put(":Колобки:Надо подумать:", new Smile(":Колобки:Надо подумать:", R.drawable.scratch));
        oldSmilesMap.put(":Колобки:Танцую:", new Smile(":Колобки:Танцую:", R.drawable.dance));
        oldSmilesMap.put(":Колобки:Ты что!:", new Smile(":Колобки:Ты что!:", R.drawable.fool));
        oldSmilesMap.put(":Колобки:Тошнит:", new Smile(":Колобки:Тошнит:", R.drawable.bad));
        oldSmilesMap.put(":Колобки:Сумасшествие:", new Smile(":Колобки:Сумасшествие:", R.drawable.crazy));
        oldSmilesMap.put(":Колобки:Поцеловали:", new Smile(":Колобки:Поцеловали:", R.drawable.man_in_love));
        oldSmilesMap.put(":Колобки:Хихикаю:", new Smile(":Колобки:Хихикаю:", R.drawable.mocking));
        oldSmilesMap.put(":Колобки:В изнеможении:", new Smile(":Колобки:В изнеможении:", R.drawable.wacko2));
        oldSmilesMap.put(":Колобки:Извини:", new Smile(":Колобки:Извини:", R.drawable.pardon));
        oldSmilesMap.put(":Колобки:Мечтаю:", new Smile(":Колобки:Мечтаю:", R.drawable.rolleyes));
        oldSmilesMap.put(":Колобки:Не-а:", new Smile(":Колобки:Не-а:", R.drawable.nea));
        oldSmilesMap.put(":Колобки:Пиво:", new Smile(":Колобки:Пиво:", R.drawable.drinks));
        oldSmilesMap.put(":Колобки:Кричу:", new Smile(":Колобки:Кричу:", R.drawable.shout));

        oldSmilesMap.put(":Анимированные:Ангелочек:", new Smile(":Анимированные:Ангелочек:", R.drawable.angel));
        oldSmilesMap.put(":Анимированные:Аплодисменты:", new Smile(":Анимированные:Аплодисменты:", R.drawable.appl));
        oldSmilesMap.put(":Анимированные:Красотка:", new Smile(":Анимированные:Красотка:", R.drawable.beauty));
        oldSmilesMap.put(":Анимированные:Пиво:", new Smile(":Анимированные:Пиво:", R.drawable.beer));
        oldSmilesMap.put(":Анимированные:Читаю:", new Smile(":Анимированные:Читаю:", R.drawable.book));
        oldSmilesMap.put(":Анимированные:Мёрзну:", new Smile(":Анимированные:Мёрзну:", R.drawable.could));
        oldSmilesMap.put(":Анимированные:Рыдаю:", new Smile(":Анимированные:Рыдаю:", R.drawable.cry));
        oldSmilesMap.put(":Анимированные:Танцую:", new Smile(":Анимированные:Танцую:", R.drawable.dance));
        oldSmilesMap.put(":Анимированные:Чертовски злюсь:", new Smile(":Анимированные:Чертовски злюсь:", R.drawable.devil));
        oldSmilesMap.put(":Анимированные:Жую:", new Smile(":Анимированные:Жую:", R.drawable.eat));
        oldSmilesMap.put(":Анимированные:Побью:", new Smile(":Анимированные:Побью:", R.drawable.fight));
        oldSmilesMap.put(":Анимированные:Побили:", new Smile(":Анимированные:Побили:", R.drawable.fingal));
        oldSmilesMap.put(":Анимированные:Дарю цветочек:", new Smile(":Анимированные:Дарю цветочек:", R.drawable.flowr));
        oldSmilesMap.put(":Анимированные:Смеюсь:", new Smile(":Анимированные:Смеюсь:", R.drawable.gg));
        oldSmilesMap.put(":Анимированные:Смеюсь и плачу:", new Smile(":Анимированные:Смеюсь и плачу:", R.drawable.gg2));
        oldSmilesMap.put(":Анимированные:Подарок:", new Smile(":Анимированные:Подарок:", R.drawable.gift));
        oldSmilesMap.put(":Анимированные:Ворчу:", new Smile(":Анимированные:Ворчу:", R.drawable.hungry));
        oldSmilesMap.put(":Анимированные:Целую:", new Smile(":Анимированные:Целую:", R.drawable.kiss));
        oldSmilesMap.put(":Анимированные:Люблю:", new Smile(":Анимированные:Люблю:", R.drawable.love));
        oldSmilesMap.put(":Анимированные:Застрелю:", new Smile(":Анимированные:Застрелю:", R.drawable.pistolet));
        oldSmilesMap.put(":Анимированные:Выпей яду:", new Smile(":Анимированные:Выпей яду:", R.drawable.poison));
        oldSmilesMap.put(":Анимированные:Лучезарно:", new Smile(":Анимированные:Лучезарно:", R.drawable.rainbow));
        oldSmilesMap.put(":Анимированные:Смущаюсь:", new Smile(":Анимированные:Смущаюсь:", R.drawable.red));
        oldSmilesMap.put(":Анимированные:Расстраиваюсь:", new Smile(":Анимированные:Расстраиваюсь:", R.drawable.sad));
        oldSmilesMap.put(":Анимированные:Пою:", new Smile(":Анимированные:Пою:", R.drawable.sing));
        oldSmilesMap.put(":Анимированные:Скучаю:", new Smile(":Анимированные:Скучаю:", R.drawable.skuka));
        oldSmilesMap.put(":Анимированные:Засыпаю:", new Smile(":Анимированные:Засыпаю:", R.drawable.sleep));
        oldSmilesMap.put(":Анимированные:Улыбаюсь:", new Smile(":Анимированные:Улыбаюсь:", R.drawable.smile));
        oldSmilesMap.put(":Анимированные:Показываю язык:", new Smile(":Анимированные:Показываю язык:", R.drawable.tongue));
        oldSmilesMap.put(":Анимированные:Peace!:", new Smile(":Анимированные:Peace!:", R.drawable.victory));
        oldSmilesMap.put(":Анимированные:Удивляюсь:", new Smile(":Анимированные:Удивляюсь:", R.drawable.wonder));
        oldSmilesMap.put(":Анимированные:Тошнит:", new Smile(":Анимированные:Тошнит:", R.drawable.blew));

        // A further group of entries uses short colon-wrapped keys with no category segment.
        oldSmilesMap.put(":cool:", new Smile(":cool:", R.drawable.live));
        oldSmilesMap.put(":viva:", new Smile(":viva:", R.drawable.victory));
        oldSmilesMap.put(":ok:", new Smile(":ok:", R.drawable.ok));
        oldSmilesMap.put(":yol:", new Smile(":yol:", R.drawable.koza_left));
        oldSmilesMap.put(":yor:", new Smile(":yor:", R.drawable.koza_right));
        oldSmilesMap.put(":suxx:", new Smile(":suxx:", R.drawable.die));
        oldSmilesMap.put(":think:", new Smile(":think:", R.drawable.fingerup));
        oldSmilesMap.put(":think:", new Smile(":think:", R.drawable.fingerup));
        oldSmilesMap.put(":figu:", new Smile(":figu:", R.drawable.kukes));
        oldSmilesMap.put(":kulak:", new Smile(":kulak:", R.drawable.fist));
        OLDSMILE_MAP = Collections.unmodifiableMap(oldSmilesMap);
    }

    /**
     * Метод обработки сообщения
     *
     * @param context контекст программы
     * @param text    текст сообщения
     * @return обработанное сообщение (коды смайлов заменены на значки)
     */
    public static SpannableStringBuilder findSmiles(Context context, String text) {
        // Only spans are added and the characters never change, so indices found in text stay
        // valid positions in builder.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        // One pass per code, in LinkedHashMap insertion order. Later passes see and adjust the
        // spans left by earlier ones.
        for (String smileCode : SMILE_MAP_BY_CODE.keySet()) {
            // Searches the plain text rather than builder, so existing spans do not affect where
            // matches are found.
            int index = text.indexOf(smileCode);
            while (index != -1) {
                Smile smile = SMILE_MAP_BY_CODE.get(smileCode);
                // Built for every occurrence, even one that is then skipped because another span
                // already covers it.
                ImageSpan icon = new ImageSpan(context, smile.iconId, ImageSpan.ALIGN_BOTTOM);
                // A span lying wholly inside this match (a shorter code within a longer one) is
                // replaced; a span reaching beyond it keeps its place and this match is skipped.
                boolean covered = false;
                // getSpans returns ImageSpans overlapping the match range. For example, in
                // ":(sun)" the earlier ":(" pass sets a span on [0,2). The later "(sun)" match at
                // [1,6) finds that span starting at 0, before 1, marks covered, and leaves the sad
                // icon in place.
                for (ImageSpan old : builder.getSpans(index, index + smileCode.length(), ImageSpan.class)) {
                    // An older span fully inside [index, end) belongs to a shorter code inside
                    // this one. For example, in "]:)" the ":)" span on [1,3) is removed and the
                    // devil span on [0,3) replaces it.
                    if (builder.getSpanStart(old) >= index && builder.getSpanEnd(old) <= index + smileCode.length()) {
                        builder.removeSpan(old);
                    } else {
                        covered = true;
                    }
                }
                // A match that would partly overlap an existing icon gets no span, so icons never
                // overlap.
                if (!covered) {
                    // SPAN_INCLUSIVE_EXCLUSIVE means text inserted later at the span's start is
                    // taken into the span, while text inserted at its end is not.
                    builder.setSpan(icon, index, index + smileCode.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                // Resumes right after the current match, so occurrences of one code never overlap.
                // For example, ":):)" yields spans [0,2) and [2,4).
                index = text.indexOf(smileCode,
                    index + smileCode.length());
            }
        }

        return builder;
    }

    /**
     * For the smiley entry this gives <msmile type=":msmile:smiley:" >. The descriptor is inserted
     * into the quotes exactly as stored.
     */
    public String getTag() {
        return "<msmile type=\"" + descriptor + "\" >";
    }

    /**
     * Returns null when the descriptor is not a key of the current set. Descriptors from
     * OLDSMILE_MAP are not found here.
     */
    public static Smile getSmileByDescriptor(String smileStrCode) {
        return MSMILE_MAP.get(smileStrCode);
    }

    /**
     * Looks only in the older set and returns null for descriptors of the current set.
     */
    public static Smile getOldSmileByDescriptor(String smileStrCode) {
        return OLDSMILE_MAP.get(smileStrCode);
    }

    /**
     * Exact string lookup. The trailing whitespace that SMILE_TAG_PATTERN consumes must be removed
     * first, or the lookup returns null.
     */
    public static Smile getSmileByCode(String smileCode) {
        return SMILE_MAP_BY_CODE.get(smileCode);
    }

    @Override
    public int hashCode() {
        // Combines only descriptor and iconId, so entries that differ only in code or largeImageId
        // hash the same. With a null descriptor the result is 31 * (31 * 1 + 0) + iconId, which is
        // 961 + iconId.
        final int prime = 31;
        int result = 1;
        result = prime * result +
                ((descriptor == null) ? 0 : descriptor.hashCode());
        result = prime * result + iconId;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is iconId, largeImageId, descriptor, code. The Parcel constructor reads the
        // values back in this same sequence.
        dest.writeInt(iconId);
        dest.writeInt(largeImageId);
        dest.writeString(descriptor);
        dest.writeString(code);
    }

    @Override
    public int describeContents() {
        // 0 signals that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field when recreating a Smile. Each instance it creates comes
     * from the Parcel constructor, so its fields are read in writeToParcel order.
     */
    public static final Creator<Smile> CREATOR = new Creator<Smile>() {

        @Override
        public Smile[] newArray(int size) {
            return new Smile[size];
        }

        @Override
        public Smile createFromParcel(Parcel source) {
            return new Smile(source);
        }
    };
}
