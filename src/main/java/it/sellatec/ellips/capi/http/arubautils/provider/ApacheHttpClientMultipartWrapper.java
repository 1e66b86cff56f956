/*
 * Holds each multipart section in memory and sends all of them together as one POST when the
 * request is executed. The base class drives the inner hooks in order. Initialisation creates the
 * POST and an empty section list, and each added section gets a new cache stream recorded with its
 * name and file name. Overall finalisation turns the caches into binary bodies of one entity, and
 * execution sends that entity, closes the caches and drops the list. The response code and body
 * are read from the last response.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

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

/**
 * MultipartWrapper based on Apache HTTP client library.
 * <p>
 * Each section is cached in a {@link CacheOutputStream} and sent as a binary body of a multipart POST.
 *
 */
public class ApacheHttpClientMultipartWrapper extends MultipartWrapper {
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

    /**
     * The URL is converted to a URI only at initialisation, so a malformed URL surfaces there as
     * an IOException rather than here.
     */
    public ApacheHttpClientMultipartWrapper(HttpClient client, URL url) throws URISyntaxException {
        this.client = client;
        this.url = url;
    }

    @Override
    protected void innerInitOverallMultipart() throws IOException {
        try {
            post = new HttpPost(url.toURI().toString());
        } catch(URISyntaxException ex) {
            throw new IOException(ex);
        }
        // A fresh list per initialisation keeps sections from an earlier request from being sent
        // again.
        sectionOutputStreams = new ArrayList<SectionInfo>();
    }

    @Override
    protected OutputStream innerAddMultipartBinarySection(String name,
                                                     String filename) throws IOException {
        CacheOutputStream out = new CacheOutputStream();
        SectionInfo secInfo = new SectionInfo();

        secInfo.name = name;
        secInfo.fileName = filename;
        secInfo.sectionStream = out;
        sectionOutputStreams.add(secInfo);

        return out;
    }

    @Override
    protected void innerFinalizeMultipartSection() throws IOException {
        // This only flushes; the section bytes stay in memory until overall finalisation reads
        // every cache with getCache.
        currentSectionOutputStream.flush();
    }

    @Override
    public void innerFinalizeOverallMultipart() throws IOException {
        MultipartEntityBuilder entBuilder = MultipartEntityBuilder.create();

        for(SectionInfo section : sectionOutputStreams) {
            // Bodies are added in the order the sections were created, each typed
            // application/octet-stream and carrying its file name.
            entBuilder.addBinaryBody(section.name, section.sectionStream.getCache(), ContentType.APPLICATION_OCTET_STREAM, section.fileName);
        }

        multipartEntity = entBuilder.build();
    }

    @Override
    protected void innerFinalizeRequestExecution() throws IOException {
        //Execute HTTP request
        post.setEntity(multipartEntity);
        lastResponse = client.execute(post);
        // Clean section streams
        for(SectionInfo section : sectionOutputStreams) {
            section.sectionStream.close();
        }
        // With the list set to null, adding a section now fails until innerInitOverallMultipart
        // runs again.
        sectionOutputStreams = null;
    }

    @Override
    public int getResponseCode() throws IOException {

        // Before any request has executed, this returns -1 instead of a status code.
        return lastResponse != null ? lastResponse.getStatusLine().getStatusCode() : -1;
    }

    @Override
    public InputStream innerGetResponseInputStream() throws IOException {
        return lastResponse != null ? lastResponse.getEntity().getContent() : null;
    }
}
