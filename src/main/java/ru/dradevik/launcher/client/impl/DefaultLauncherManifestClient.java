/*
 * Gets launcher manifests over HTTP GET by joining a base URL with endpoint paths and parsing JSON
 * bodies with Gson. getActualLauncherManifest first asks the versions endpoint for the current id,
 * then puts that id into the manifest path template and requests that URL. Every request goes
 * through requestServer. It sends the dev key as the Authorization header, treats any status other
 * than 200 as a failure, and wraps transport errors in the server-error exception.
 */
package ru.dradevik.launcher.client.impl;

import com.google.gson.Gson;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.client.LauncherManifestClient;
import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerErrorException;
import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerResponseIsNotSuccessfulException;
import ru.dradevik.launcher.model.LauncherManifest;

@Slf4j
@AllArgsConstructor
public class DefaultLauncherManifestClient implements LauncherManifestClient {

    @Getter
    @Setter
    @NonNull
    private String mainURL;
    @Getter
    @Setter
    private String devKey;
    @Getter
    @Setter
    @NonNull
    private String versionsEndPointPath;
    /**
     * This path is appended to mainURL, and each literal ${versionId} in the result is replaced by
     * the requested id: base B plus /v/${versionId}.json with id 7 gives B/v/7.json.
     */
    @Getter
    @Setter
    @NonNull
    private String manifestVersionJsonEndPointPathWithIdPlaceholders;

    @Override
    public String getActualVersionId() throws LauncherManifestClientServerResponseIsNotSuccessfulException, LauncherManifestClientServerErrorException {
        // The response body is returned unchanged as the version id, with no trimming or parsing.
        return requestServer(getVersionsURL(), devKey == null ? "" : devKey);
    }

    @Override
    public LauncherManifest getLauncherManifest(@NonNull String versionId) throws LauncherManifestClientServerResponseIsNotSuccessfulException, LauncherManifestClientServerErrorException {
        var json = requestServer(getManifestVersionJsonURL(versionId), devKey == null ? "" : devKey);
        // Malformed JSON makes Gson throw its own unchecked exception, which is not wrapped in the
        // declared client exceptions.
        return new Gson().fromJson(json, LauncherManifest.class);
    }

    @Override
    public LauncherManifest getActualLauncherManifest() throws LauncherManifestClientServerResponseIsNotSuccessfulException, LauncherManifestClientServerErrorException {
        return getLauncherManifest(getActualVersionId());
    }

    private String requestServer(@NonNull String url, String devKey) throws LauncherManifestClientServerErrorException, LauncherManifestClientServerResponseIsNotSuccessfulException {
        log.debug("Requesting server at {}", url);
        try {
            // A null key is sent as an empty Authorization header; the header is not left out.
            var response = Unirest.get(url).headers(Map.of("Authorization", devKey == null ? "" : devKey)).asString();
            // Only exactly 200 counts as success, so other 2xx codes such as 204 also throw.
            if (response.getStatus() != 200)
                throw new LauncherManifestClientServerResponseIsNotSuccessfulException("Server responce code is " + response.getStatus());

            return response.getBody();

        } catch (UnirestException e) {
            // A transport failure becomes the server-error exception, which takes its message from
            // the cause.
            throw new LauncherManifestClientServerErrorException(e);
        }
    }

    private String getVersionsURL() {
        // This is plain concatenation, so mainURL and the path together must supply exactly one
        // slash between them.
        return mainURL + versionsEndPointPath;
    }

    private String getManifestVersionJsonURL(@NonNull String versionId) {
        log.info("({} + {}).replace(\"${versionId}\", {})", mainURL, manifestVersionJsonEndPointPathWithIdPlaceholders, versionId);
        return (mainURL + manifestVersionJsonEndPointPathWithIdPlaceholders).replace("${versionId}", versionId);
    }

}
