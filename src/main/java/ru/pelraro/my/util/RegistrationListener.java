/*
 * Contract that a registration flow implements so each step can read the shared RegInfo and hand
 * back its updated copy. It also lets a step start the alternative-email and email-existence
 * requests, each of which returns its started AsyncRequestTask.
 */
package ru.pelraro.my.util;

import ru.pelraro.my.remote.model.RegInfo;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;

public interface RegistrationListener {
	public RegInfo getRegInfo();
	public void stepComplete(RegInfo regInfo);
	public AsyncRequestTask getAlternativeEmails(AsyncRequestListener listener,
			String firstName, String lastName, int gender, int year,
			int month);
	public AsyncRequestTask checkIsEmailExists(AsyncRequestListener listener,
			String firstName, String lastName, String email, int gender,
			int year, int month);	
}
