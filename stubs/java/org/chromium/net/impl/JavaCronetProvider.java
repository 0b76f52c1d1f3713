// Stand-in for Cronet's Java implementation (not the real one): cronet-api's provider lookup loads
// this class by name; its engines hand out plain java.net connections, so no native code is needed.
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.UrlRequest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Executor;

public class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new ExperimentalCronetEngine.Builder(new Builder());
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        // A fixed version string in this stub, whereas Cronet's provider reports the version of
        // its own build.
        return "113.5672.61";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private static final String DEFAULT_USER_AGENT = "Cronet stand-in";

    static class Builder extends ICronetEngineBuilder {
        String userAgent = DEFAULT_USER_AGENT;
        String storagePath;
        int cacheMode;
        long cacheMaxSize;
        boolean http2;
        boolean quic;
        boolean sdch;
        String experimentalOptions;

        @Override
        public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean includeSubdomains, Date expiration) {
            // Pins are dropped unchecked in this stub; Cronet's builder keeps them and rejects a
            // null host.
            return this;
        }

        @Override
        public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttp2(boolean value) {
            http2 = value;
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttpCache(int mode, long maxSize) {
            cacheMode = mode;
            cacheMaxSize = maxSize;
            return this;
        }

        @Override
        public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableQuic(boolean value) {
            quic = value;
            return this;
        }

        @Override
        public ICronetEngineBuilder enableSdch(boolean value) {
            sdch = value;
            return this;
        }

        @Override
        public ICronetEngineBuilder setExperimentalOptions(String options) {
            experimentalOptions = options;
            return this;
        }

        @Override
        public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setStoragePath(String value) {
            storagePath = value;
            return this;
        }

        @Override
        public ICronetEngineBuilder setUserAgent(String value) {
            userAgent = value;
            return this;
        }

        @Override
        public String getDefaultUserAgent() {
            // A fixed string in this stub, while Cronet builds its default user agent from the
            // context.
            return DEFAULT_USER_AGENT;
        }

        @Override
        public ExperimentalCronetEngine build() {
            return new Engine(userAgent);
        }
    }

    static class Engine extends ExperimentalCronetEngine {
        private final String userAgent;

        Engine(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            return connection;
        }

        @Override
        public void shutdown() {
            // Plain connections hold nothing engine-wide.
        }

        @Override
        public String getVersionString() {
            return "Cronet stand-in";
        }

        @Override
        public void startNetLogToFile(String fileName, boolean logAll) {
            // Net-log calls throw in this stub; Cronet's Java engine ignores them.
            throw new UnsupportedOperationException();
        }

        @Override
        public void stopNetLog() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getGlobalMetricsDeltas() {
            // Throws in this stub, where Cronet's Java engine returns an empty array.
            throw new UnsupportedOperationException();
        }

        @Override
        public URLStreamHandlerFactory createURLStreamHandlerFactory() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            // Cronet's Java engine builds URL requests here; this stub throws, so only
            // openConnection gives a working connection.
            throw new UnsupportedOperationException();
        }

        @Override
        public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
            throw new UnsupportedOperationException();
        }
    }
}
