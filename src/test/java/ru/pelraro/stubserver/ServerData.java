package ru.pelraro.stubserver;

/** Test data the app itself would have put on the server earlier (the server's own package reaches it). */
public final class ServerData {
	private ServerData() {
	}

	/** The user's avatar, as an earlier upload (photos.uploadAvatar) leaves it. */
	public static void giveAvatar(StubServer server, String uid, byte[] image) {
		Store store = server.store();
		Photos.Photo photo = store.photos.add(store.photos.albumForUpload(uid, ProfileApi.AVATAR_ALBUM), image, "image/png");
		server.profiles().profile(uid).avatarPid = photo.pid;
	}
}
