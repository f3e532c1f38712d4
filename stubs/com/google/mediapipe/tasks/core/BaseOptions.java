// Stand-in for MediaPipe's BaseOptions (MediaPipe is not served here): no model is loaded here, so
// the model and the delegate are taken and not used.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setModelAssetPath(String path) {
            return this;
        }

        public Builder setDelegate(Delegate delegate) {
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions();
        }
    }
}
