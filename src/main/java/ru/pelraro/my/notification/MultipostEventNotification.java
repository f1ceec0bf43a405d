package ru.pelraro.my.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import ru.pelraro.my.remote.model.User;

/**
 * Multipost event that also carries links to image previews from the post.
 */
public class MultipostEventNotification extends MicropostEventNotification {

    public static final Parcelable.Creator<MultipostEventNotification> CREATOR = new Parcelable.Creator<MultipostEventNotification>() {
	@Override
	public MultipostEventNotification createFromParcel(Parcel src) {
	    return new MultipostEventNotification(src);
	}

	@Override
	public MultipostEventNotification[] newArray(int size) {
	    return new MultipostEventNotification[size];
	}
    };

    private String[] previews;

    /**
     * Создает уведомление-событие для multipost
     *
     * @param type      Тип уведомления
     * @param user      Пользователь, на странице которого произошло событие
     * @param id        ID уведомления
     * @param date      Дата
     * @param isUnreaded Флаг «непрочитанное уведомление»
     * @param threadId  ID multipost, на странице которого произошло событие
     * @param author    Автор, поставивший лайк или написавший комментарий к посту
     * @param previews  Ссылки на адреса превью изображений из поста
     */
    public MultipostEventNotification(Notification.TYPE type, User user, String id, Date date,
	    boolean isUnreaded, String threadId, int state, User author, String[] previews) {
	super(type, user, id, date, isUnreaded, threadId, state, author);
	this.previews = previews;
    }

    /**
     * The leading count lets a null or empty array be stored as a single 0. On read, both come
     * back as null, never as an empty array.
     */
    public MultipostEventNotification(Parcel src) {
	super(src);
	int size = src.readInt();
	if (size != 0) {
	    previews = new String[size];
	    src.readStringArray(previews);
	}
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	super.writeToParcel(dest, flags);

	// The count is written before the array because the reading constructor needs it to size its
	// buffer.
	int size = previews != null ? previews.length : 0;
	dest.writeInt(size);
	if (size != 0) {
	    dest.writeStringArray(previews);
	}
    }

    /**
     * Returns the first preview, or null when there are none.
     */
    public String getDefaultPreview() {
	return previews != null && previews.length > 0 ? previews[0] : null;
    }
}
