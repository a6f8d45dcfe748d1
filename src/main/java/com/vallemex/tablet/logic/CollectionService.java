/*
 * Wraps the server's drawer requests: listing, creating, renaming, deleting and sharing drawers,
 * and adding, removing and listing their entries. Callers get an object from instance() and then
 * call one request method per operation. Each request method builds its URL with attachUrl and
 * sends it with the inherited sessionId. It then reads the reply's code, treating "01.000" as
 * success and calling AuthService.removeAuthInfo on "02.003" or "02.004". Every call overwrites
 * the inherited rUrl and result fields, and most calls also overwrite the code field, so these
 * fields hold only the latest request's values. Two parsers turn the reply JSON into value objects
 * for getCollections and getCollectionContent.
 */
package com.vallemex.tablet.logic;

import android.content.Context;

import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.util.WebClient;
import com.vallemex.common.util.ValleMexException;
import com.vallemex.tablet.vo.CollectionContentFileVO;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.CollectionContentVOBox;
import com.vallemex.tablet.vo.CollectionVO;
import com.vallemex.tablet.vo.ShareResultVO;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the /mobile/drawers endpoints. Every public request method checks login first and
 * throws ValleMexException when the user is not logged in.
 */
public class CollectionService extends AbstractService {
    /**
     * Holds the simple class name, "CollectionService".
     */
    static String CNAME = CollectionService.class.getSimpleName();

    /**
     * Private, so objects can only be obtained through instance().
     */
    private CollectionService() {
    }

    /**
     * Builds a new object on every call, so callers do not share an instance through this method.
     */
    public static CollectionService instance(Context cxt) {
        CollectionService collectionService = new CollectionService();
        // AuthService.loadAuthInfo is called only when the inherited sessionId is still null when
        // the object is built.
        if (collectionService.sessionId == null) {
            AuthService.loadAuthInfo(cxt);
        }
        return collectionService;
    }

    /**
     * Json 문자열 데이터를 컬렉션 리스트(VO)로 생성한다.
     * 
     * @param txt
     * @return Collection들
     */
    static ArrayList<CollectionVO> parseCollections(String txt) {
        // The list is created before the try block, so the method never returns null; a reply that
        // fails to parse yields an empty or partial list.
        ArrayList<CollectionVO> cList = new ArrayList<CollectionVO>();

        try {
            // Any exception here or inside the loop, including a missing "data" array or a
            // non-object entry, jumps to the empty catch block. Entries added before that point
            // are kept.
            JSONArray jArr = JsonUtil.jsonArray(txt, "data");

            for (int i = 0; i < jArr.length(); i++) {
                CollectionVO cVO = new CollectionVO();
                JSONObject jsonObj = jArr.getJSONObject(i);

                // Each key is optional; a missing key leaves that CollectionVO field at its
                // default value. "name" is stored as drawerName.
                if (jsonObj.has("id")) {
                    cVO.id = jsonObj.getInt("id");
                }
                if (jsonObj.has("createdGmt")) {
                    cVO.createdGmt = jsonObj.getLong("createdGmt");
                }
                if (jsonObj.has("name")) {
                    cVO.drawerName = jsonObj.getString("name");
                }
                if (jsonObj.has("category")) {
                    cVO.category = jsonObj.getString("category");
                }

                cList.add(cVO);
            }

        } catch (Exception exc) {
        }

        return cList;
    }

    /**
     * 이 사용자의 모든 서랍을 가져온다.
     * 
     * @param cxt
     * @return 사용자의 모든 서랍들 - 리스트 (오류 발생시 null)
     * @throws Exception
     */
    public ArrayList<CollectionVO> getCollections(Context cxt) throws Exception {
        // Stays null unless the reply code is "01.000", so callers must handle a null result for
        // both server errors and an expired session.
        ArrayList<CollectionVO> list = null;

        if (AuthService.isLogined(cxt) == false) {
            throw new ValleMexException(cxt, AuthService.ERROR_AUTH_INFO);
        }

        rUrl = super.attachUrl("/mobile/drawers/getDrawers");
        result = WebClient.get(cxt, rUrl, sessionId, 30000);
        // This uses org.json getString on the parsed reply, so a reply without a "code" key throws
        // JSONException to the caller instead of returning null.
        code = JsonUtil.jsonObject(result).getString("code");

        if ("01.000".equals(code)) {
            list = CollectionService.parseCollections(result);
        } else if ("02.003".equals(code) || "02.004".equals(code)) {
            // After an auth-error code, the stored auth info is removed and null is still
            // returned; the next call's isLogined check is made after this removal.
            AuthService.removeAuthInfo(cxt);
        }

        return list;
    }

    /**
     * 해당 서버에 컬렉션을 생성한다.
     * 
     * @param cxt
     * @param collectionName
     * @return 생성된 컬렉션 (실패 시 빈 VO)
     * @throws Exception
     */
    public CollectionVO create(Context cxt, String collectionName) throws Exception {
        CollectionVO cVO = null;

        // The name check comes before the login check, so an empty name is reported even when the
        // user is logged out.
        if (StringUtil.isEmpty(collectionName)) {
            throw new ValleMexException("CollectionName is empty");
        }

        // Checking LoginInfo
        if (AuthService.isLogined(cxt) == false) {
            throw new ValleMexException(AuthService.ERROR_AUTH_INFO);
        }

        rUrl = super.attachUrl("/mobile/drawers/create");
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The name is trimmed before sending, for example "  Work " is sent as "Work". The
        // category is always "ALL".
        params.add(new BasicNameValuePair("name", collectionName.trim()));
        params.add(new BasicNameValuePair("category", "ALL"));

        result = WebClient.post(cxt, rUrl, sessionId, params, 30000);
        JSONObject json = JsonUtil.jsonObject(result);
        // A local variable shadows the inherited code field, so this call leaves that field
        // unchanged.
        String code = json.getString("code");

        if ("01.000".equals(code)) {
            cVO = new CollectionVO();
            // On success, "id", "createdGmt" and "name" are required. A missing key throws
            // JSONException out of the method. category is not read here, unlike parseCollections.
            cVO.id = json.getInt("id");
            cVO.createdGmt = json.getLong("createdGmt");
            cVO.drawerName = json.getString("name");

        } else {
            if ("02.003".equals(code) || "02.004".equals(code)) {
                AuthService.removeAuthInfo(cxt);
            }
            // Every non-success reply returns an empty CollectionVO rather than null, so callers
            // cannot tell failure apart by a null check.
            cVO = new CollectionVO();
        }

        return cVO;
    }

    /**
     * 컬렉션 이름을 바꾼다.
     * 
     * @param cxt
     * @param collectionId
     * @param collectionName
     * @return true: 성공, false:오류 등등으로 실패
     * @throws Exception
     */
    public boolean rename(Context cxt, int collectionId, String collectionName) throws Exception {
        boolean isSuccess = false;

        if (StringUtil.isEmpty(collectionName)) {
            throw new ValleMexException("collectionName is empty");
        }
        
        if (AuthService.isLogined(cxt) == false) {
            throw new ValleMexException(AuthService.ERROR_AUTH_INFO);
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The int id is sent as its decimal string, for example 42 becomes "42", and the name is
        // trimmed like in create.
        params.add(new BasicNameValuePair("drawerId", String.valueOf(collectionId)));
        params.add(new BasicNameValuePair("name", collectionName.trim()));

        rUrl = super.attachUrl("/mobile/drawers/rename");
        result = WebClient.post(cxt, rUrl, sessionId, params, 30000);
        // Unlike getCollections, the code is read through JsonUtil.getString on the raw reply
        // text.
        code = JsonUtil.getString(result, "code");

        if ("01.000".equals(code)) {
            isSuccess = true;

        } else if ("02.003".equals(code) || "02.004".equals(code)) {
            AuthService.removeAuthInfo(cxt);
        }

        return isSuccess;
    }

    /**
     * 컬렉션을 삭제한다.
     * 
     * @param cxt
     * @param collectionId
     * @return true: 성공, false:오류 등등으로 실패
     * @throws Exception
     */
    public boolean delete(Context cxt, int collectionId) throws Exception {
        boolean isSuccess = false;

        if (AuthService.isLogined(cxt) == false) {
            throw new ValleMexException(AuthService.ERROR_AUTH_INFO);
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only the drawer id is sent. No argument check is made besides the login check above.
        params.add(new BasicNameValuePair("drawerId", String.valueOf(collectionId)));

        rUrl = super.attachUrl("/mobile/drawers/delete");
        result = WebClient.post(cxt, rUrl, sessionId, params, 30000);
        code = JsonUtil.getString(result, "code");

        if ("01.000".equals(code)) {
            isSuccess = true;

        } else if ("02.003".equals(code) || "02.004".equals(code)) {
            AuthService.removeAuthInfo(cxt);
        }

        return isSuccess;
    }

    /**
     * 컬렉션에 파일을 추가한다.
     * 
     * @param cxt
     * @param collectionId
     * @param files
     *            - 추가할 파일 id들의 배열
     * @return true: 성공, false:오류 등등으로 실패
     * @throws Exception
     */
    public boolean addFiles(Context cxt, String collectionId, String[] files) throws Exception {
        boolean isSuccess = false;

        if (AuthService.isLogined(cxt) == false) {
            throw new ValleMexException(AuthService.ERROR_AUTH_INFO);
        }

        // Checks that run after the login check reject an empty drawer id, a null array or an
        // empty array before any request is made.
        if (StringUtil.isEmpty(collectionId) || files == null || files.length == 0) {
            throw new ValleMexException("collectionId or fileId is empty");
        }

        String fileIds = "[]";
        if (files.length > 0) {
            // Builds a JSON array of quoted strings by hand, escaping each "/" as "\/". For
            // example, {"a/b","c"} becomes ["a\/b","c"]: the first element gets a trailing comma
            // and the last does not.
            fileIds = "[";

            for (int i = 0; i < files.length; i++) {
                if (i == (files.length - 1)) {
                    // 마지막 문자로 ","로 문자열을 붙이지 않습니다.
                    fileIds += "\"" + files[i].replace("/", "\\/") + "\"";
                } else {
                    fileIds += "\"" + files[i].replace("/", "\\/") + "\",";
                }
            }

            fileIds += "]";

        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("drawerId", collectionId));
        params.add(new BasicNameValuePair("fileId", fileIds));

        rUrl = super.attachUrl("/mobile/drawers/addTo");
        result = WebClient.post(cxt, rUrl, sessionId, params, 30000);
        code = JsonUtil.getString(result, "code");

        if ("01.000".equals(code)) {
            isSuccess = true;

        } else if ("02.003".equals(code) || "02.004".equals(code)) {
            AuthService.removeAuthInfo(cxt);
        }

        return isSuccess;
    }

    /**
     * 해당 컬렉션에서 아이템을 삭제한다.<br/>
     * 실제 컨텐츠를 삭제하는 것이 아니라 컬렉션에서만 삭제한다.
     * 
     * @param cxt
     * @param collectionId
     * @param itemId
     *            - 컬렉션 컨텐츠의 아이디 (=record id)
     * @return true: 성공, false:오류 등등으로 실패
     * @throws Exception
     */
    public boolean removeItem(Context cxt, String collectionId, String itemId) throws Exception {
        boolean isSuccess = false;

        if (AuthService.isLogined(cxt) == false) {
            throw new ValleMexException(AuthService.ERROR_AUTH_INFO);
        }

        if (StringUtil.isEmpty(collectionId) || StringUtil.isEmpty(itemId)) {
            throw new ValleMexException("drawerId or fileId is empty");
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("drawerId", collectionId));
        // The single id is wrapped in brackets so the server gets the same array form that
        // removeItems sends; for example "12" is sent as "[12]".
        params.add(new BasicNameValuePair("recordId", "[" + itemId + "]"));

        rUrl = super.attachUrl("/mobile/drawers/deleteFrom");
        result = WebClient.post(cxt, rUrl, sessionId, params, 30000);
        code = JsonUtil.getString(result, "code");

        if ("01.000".equals(code)) {
            isSuccess = true;

        } else if ("02.003".equals(code) || "02.004".equals(code)) {
            AuthService.removeAuthInfo(cxt);
        }

        return isSuccess;
    }

    /**
     * 해당 컬렉션에서 아이템을 삭제한다.<br/>
     * 실제 컨텐츠를 삭제하는 것이 아니라 컬렉션에서만 삭제한다.
     * 
     * @param cxt
     * @param collectionId
     * @param records
     *            - 컬렉션에 등록된 컨텐츠의 아이디 (=record id)
     * @return true: 성공, false:오류 등등으로 실패
     * @throws Exception
     */
    public boolean removeItems(Context cxt, String collectionId,
            int[] records) throws Exception {
        boolean isSuccess = false;

        if (AuthService.isLogined(cxt) == false) {
            throw new ValleMexException(AuthService.ERROR_AUTH_INFO);
        }

        // Like addFiles, the login check runs first, then an empty drawer id or an empty or null
        // records array is rejected.
        if (StringUtil.isEmpty(collectionId) || records == null
                || records.length == 0) {
            throw new ValleMexException("drawerId or records is empty");
        }

        String fileIds = "[]";
        if (records.length > 0) {
            // Ints are joined without quotes, unlike addFiles. For example, {3,7} becomes "[3,7]"
            // and {5} becomes "[5]".
            fileIds = "[";

            for (int i = 0; i < records.length; i++) {
                if (i == (records.length - 1)) {
                    // 마지막 문자로 ","로 문자열을 붙이지 않습니다.
                    fileIds += records[i];
                } else {
                    fileIds += records[i] + ",";
                }
            }

            fileIds += "]";
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("drawerId", collectionId));
        params.add(new BasicNameValuePair("recordId", fileIds));

        // Uses the same endpoint and parameter name as removeItem; only the way the array is built
        // differs.
        rUrl = super.attachUrl("/mobile/drawers/deleteFrom");
        result = WebClient.post(cxt, rUrl, sessionId, params, 30000);
        code = JsonUtil.getString(result, "code");

        if ("01.000".equals(code)) {
            isSuccess = true;

        } else if ("02.003".equals(code) || "02.004".equals(code)) {
            AuthService.removeAuthInfo(cxt);
        }

        return isSuccess;
    }

    /**
	 * 서랍 내용 가져오기<br />
	 *
	 * API: /mobile/drawers/list
	 * 
	 * @param txt
	 * @return CollectionContentVOBox - 컬렉션에 포함된 파일들을 모아놓은 리스트와 관련 정보
	 * */

    private CollectionContentVOBox parseCollectionContent(String txt) {
        // The box is created before parsing, so a JSONException returns it with whatever fields
        // and entries were set up to that point.
        CollectionContentVOBox box = new CollectionContentVOBox();
        
        try {
            JSONObject jObj = JsonUtil.jsonObject(txt);
            
            // "index", "count" and "totalCount" are required. If one is missing, parsing stops and
            // no entries are read.
            box.index = jObj.getInt("index");
            box.count = jObj.getInt("count");
            box.totalCount = jObj.getInt("totalCount");
            JSONArray jArr = jObj.getJSONArray("data");
            
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jsonObj = jArr.getJSONObject(i);
                
                // CollectionContentVO.create() is followed by assigning a fresh
                // CollectionContentFileVO, so each entry gets its own file object.
                CollectionContentVO vo = CollectionContentVO.create();
                vo.fileVO = CollectionContentFileVO.create();
                
                // The entry's "id" (the record id used by removeItem and removeItems) and
                // "addedGmt" are optional. The nested "data" fields below are all required.
                if (jsonObj.has("id")) {
                    vo.id = jsonObj.getInt("id");
                }
                if (jsonObj.has("addedGmt")) {
                    vo.addedGmt = jsonObj.getLong("addedGmt");
                }
                
                // If any nested key is missing or has the wrong type, the loop stops on that
                // entry. That entry is not added, and the entries before it remain in box.lists.
                JSONObject fObj = jsonObj.getJSONObject("data");
                
                // Server keys gmtCreated and gmtModified map to createdGmt and modifiedGmt.
                vo.fileVO.id = fObj.getString("id");
                vo.fileVO.createdGmt = fObj.getLong("gmtCreated");
                vo.fileVO.modifiedGmt = fObj.getLong("gmtModified");
                vo.fileVO.dir = fObj.getBoolean("dir");
                vo.fileVO.name = fObj.getString("name");
                vo.fileVO.pid = fObj.getString("pid");
                vo.fileVO.size = fObj.getInt("size");

                box.lists.add(vo);
            }

        } catch (JSONException exc) {
        }
        
        return box;
    }

    /**
     * 컬렉션을 다른 사용자와 공유한다.
     * 
     * @param cxt
     * @param id
     *            - 컬렉션 아이디
     * @param isPay
     *            - 무료 공유면 false, 유료 공유면 true
     * @param time
     *            - 종료 시간
     * @return ShareResultVO - 공유 결과 정보 객체
     * @throws Exception
     */
    public ShareResultVO share(Context cxt, int id, boolean isPay, long time)
            throws Exception {

        if (AuthService.isLogined(cxt) == false) {
            throw new ValleMexException(AuthService.ERROR_AUTH_INFO);
        }

        ShareResultVO rVO;

        rUrl = super.attachUrl("/mobile/drawers/quickShare/drawer");
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // A free share sends only drawerId. premium and gmtExpires are added only when isPay is
        // true, so time is ignored for free shares.
        params.add(new BasicNameValuePair("drawerId", String.valueOf(id)));

        if (isPay) {
            params.add(new BasicNameValuePair("premium", String
                    .valueOf(isPay)));
            params.add(new BasicNameValuePair("gmtExpires", String
                    .valueOf(time)));
        }

        result = WebClient.post(cxt, rUrl, sessionId, params, 30000);
        JSONObject json = JsonUtil.jsonObject(result);
        // This is a local code variable, so the inherited field is not updated.
        // ShareResultVO.create receives the code, and the code is also stored on the result.
        String code = json.getString("code");
        rVO = ShareResultVO.create(code);
        rVO.code = code;

        if ("01.000".equals(code)) {
            // "url" is read only on success and is then required; a success reply without it
            // throws JSONException.
            rVO.url = json.getString("url");
        }
        if ("02.003".equals(code) || "02.004".equals(code)) {
            AuthService.removeAuthInfo(cxt);
        }
        // "reason" is copied whenever it is present, whatever the code is, so failed and
        // successful shares can both carry one.
        if (json.has("reason")) {
            rVO.reason = json.getString("reason");
        }

        return rVO;

    }
    
    /**
     * 서버에 컬렉션의 내용(파일 또는 폴더)을 가져옵니다.
     * 
     * @param cxt
     * @param collectionId
     * @param start
     * @param count
     * @return 컬렉션 내용 (실패 시 빈 박스)
     * @throws Exception
     */
    public CollectionContentVOBox getCollectionContent(Context cxt,
            int collectionId, int start, int count) throws Exception {

        if (AuthService.isLogined(cxt) == false) {
            throw new ValleMexException(AuthService.ERROR_AUTH_INFO);
        }

        // Starts as an empty box, so every non-success reply returns an empty box rather than
        // null.
        CollectionContentVOBox vo = new CollectionContentVOBox();

        // The query string is built by concatenation. For example, collectionId 5, start 0 and
        // count 20 give "/mobile/drawers/list?drawerId=5&start=0&count=20".
        rUrl = super.attachUrl("/mobile/drawers/list"
                        + "?drawerId=" + collectionId + "&start=" + start + "&count="
                        + count);
        result = WebClient.get(cxt, rUrl, sessionId, 30000);
        code = JsonUtil.getString(result, "code");

        if ("01.000".equals(code)) {
            // Replaces the empty box with the parsed one; see parseCollectionContent for how
            // partial data is handled.
            vo = parseCollectionContent(result);

        } else if ("02.003".equals(code) || "02.004".equals(code)) {
            AuthService.removeAuthInfo(cxt);
        }

        return vo;
    }
}
