/*
 * Sends a multipart POST through an Apache HttpClient by implementing the hooks of
 * MultipartWrapper. Initialising creates the POST for the configured URL and an empty section
 * list. Each added binary section gets its own CacheOutputStream for the caller to write into.
 * Finalising the whole multipart turns each recorded stream's cache into an octet-stream body
 * part, and request execution attaches that entity, runs it and closes the section streams. The
 * last response is kept for reading the status code and the body.
 */
package it.sellatec.ellips.capi.http.arubautils.provider.apache;

import it.sellatec.ellips.capi.http.arubautils.provider.MultipartWrapper;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class ApacheHttpClientMultipartWrapper extends MultipartWrapper {
    /**
     * One part of the request: its form field name, an optional file name, and the stream its
     * content was written to.
     */
    private class SectionInfo {
        private String name = null;
        private String fileName = null;
        private CacheOutputStream sectionStream = null;
    }

    private HttpPost post = null;
    private HttpClient client = null;
    private URL url = null;
    private List<SectionInfo> sectionOutputStreams = null;
    private HttpEntity multipartEntity = null;
    private HttpResponse lastResponse = null;

    public ApacheHttpClientMultipartWrapper(HttpClient client, URL url) throws URISyntaxException {
        super();
        this.client = client;
        this.url = url;
    }

    @Override
    protected void innerInitOverallMultipart() throws IOException {
        try {
            // Going through a URI makes a malformed address surface here as an IOException
            // wrapping the URISyntaxException.
            this.post = new HttpPost(url.toURI().toString());
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }

        // A fresh list for each request, which must exist before any section is added, because
        // execution sets it back to null.
        this.sectionOutputStreams = new ArrayList<>();
    }

    @Override
    protected OutputStream innerAddMultipartBinarySection(String name, String filename) throws IOException {
        CacheOutputStream out = new CacheOutputStream();

        SectionInfo secInfo = new SectionInfo();
        secInfo.name = name;
        secInfo.fileName = filename;
        secInfo.sectionStream = out;

        this.sectionOutputStreams.add(secInfo);
        return out;
    }

    @Override
    protected void innerFinalizeMultipartSection() throws IOException {
        currentSectionOutputStream.flush();
    }

    @Override
    public void innerFinalizeOverallMultipart() throws IOException {
        MultipartEntityBuilder entBuilder = MultipartEntityBuilder.create();
        for (SectionInfo section: sectionOutputStreams) {
            // Parts appear in the body in the order their sections were added.
            entBuilder.addBinaryBody(section.name, section.sectionStream.getCache(), ContentType.APPLICATION_OCTET_STREAM, section.fileName);
        }

        this.multipartEntity = entBuilder.build();
    }

    @Override
    protected void innerFinalizeRequestExecution() throws IOException {
        post.setEntity(multipartEntity);

        this.lastResponse = client.execute(post);

        // close all streams
        for (SectionInfo section: sectionOutputStreams) {
            // The streams are closed only after execute returns, so the entity has been sent
            // first; if execute throws, they stay open and the list is kept.
            section.sectionStream.close();
        }

        this.sectionOutputStreams = null;
    }

    @Override
    public int getResponseCode() throws IOException {
        // -1 means no request has completed yet.
        return (lastResponse != null) ? lastResponse.getStatusLine().getStatusCode() : -1;
    }

    @Override
    public InputStream innerGetResponseInputStream() throws IOException {
        return (lastResponse != null) ? lastResponse.getEntity().getContent() : null;
    }

}
