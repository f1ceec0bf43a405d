package ru.pelraro.my.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import ru.pelraro.my.remote.model.Share;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.util.Utils;

/**
 * Share event. It appends the shared item after everything the micropost base writes.
 */
public class ShareEventNotification extends MicropostEventNotification {

    public static final Parcelable.Creator<ShareEventNotification> CREATOR = new Parcelable.Creator<ShareEventNotification>() {
	@Override
	public ShareEventNotification createFromParcel(Parcel src) {
	    return new ShareEventNotification(src);
	}

	@Override
	public ShareEventNotification[] newArray(int size) {
	    return new ShareEventNotification[size];
	}
    };

    private Share share;

    /**
     * Создает уведомление-событие для шаров
     *  @param type      Тип уведомления
     * @param user      Пользователь, на странице которого произошло событие
     * @param id        ID уведомления
     * @param date      Дата
     * @param isUnreaded Флаг «непрочитанное уведомление»
     * @param threadId  ID шара, на странице которого произошло событие
     * @param author    Автор, хотевший поделиться шаром или оставивший комментарий к нему
     * @param share     Шар, которым делится/делился автор или о котором он оставил комментарий
     */
    public ShareEventNotification(Notification.TYPE type, User user, String id, Date date,
	    boolean isUnreaded, String threadId, int state, User author, Share share) {
	super(type, user, id, date, isUnreaded, threadId, state, author);
	this.share = share;
    }

    /**
     * The share is read last, after all that the micropost constructor consumed. This mirrors
     * writeToParcel, and both sides use the Utils helpers, so the stored format matches.
     */
    public ShareEventNotification(Parcel src) {
	super(src);
	share = (Share) Utils.readParcelableSafely(src, Share.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	super.writeToParcel(dest, flags);
	Utils.writeToParcelSafely(dest, share, flags);
    }

    public Share getShare() {
	return share;
    }
}
