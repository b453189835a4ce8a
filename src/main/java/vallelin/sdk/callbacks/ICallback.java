/*
 * Receives either a result of type T or an Error.
 */
package vallelin.sdk.callbacks;

public interface ICallback<T> {
	void onComplete(T result);

	void onError(vallelin.sdk.model.Error error);
}
