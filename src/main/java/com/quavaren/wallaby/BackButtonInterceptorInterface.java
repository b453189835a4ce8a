package com.quavaren.wallaby;

/**
 * Implemented by an activity that lets its fragments take the back key before it does.
 */
public interface BackButtonInterceptorInterface {

    void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);

    void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);

    interface OnBackButtonInterceptedInterface {
        void onBackButtonIntercepted();
    }
}
