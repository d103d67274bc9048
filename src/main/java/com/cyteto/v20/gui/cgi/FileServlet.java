/*
 * Streams files to the browser over HTTP. doGet serves public document fields named by a "public="
 * query parameter without a session, and it hands every other request to doPost. doPost needs a
 * web session and reads the file name from "f" (open) or "d" (download). It then picks a source by
 * prefix: a registered application file, a download-manager entry, a profile avatar, a
 * file-manager path, or a symbolic alias resolved by resolveLink. HTML files are rewritten through
 * HTMLFileRewriter. Everything else goes through pipe, which sets the Content-Disposition, content
 * type and content length headers and copies the stream.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.profiles.ProfileImage;
import com.cyteto.v20.application.profiles.ProfileUtils;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.cgi.download.Download;
import com.cyteto.v20.gui.cgi.download.DownloadManager;
import com.cyteto.v20.gui.cgi.html.HTMLFileRewriter;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HttpUtils;
import com.cyteto.v20.util.MimeTypes;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Servlet to return files to the browser, either for download or "inline" */
public class FileServlet extends HttpServlet {
  
  private static final long serialVersionUID = 1;
  public static final String SERVLET_NAME = "startFile";
  
  
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    String queryString = req.getQueryString();
    //
    // public=DocumentType/ClientId/Keys/Field[/FileName]
    //
    if (queryString != null && queryString.contains("public=")) {
      int start = queryString.indexOf("public=");
      // Adding 7 skips the length of "public=". The value runs up to the next '&' or to the end of
      // the query string.
      start += 7;
      int end = queryString.indexOf('&', start);
      if (end < 0) {
        end = queryString.length();
      }
      String value = queryString.substring(start, end);
      value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
      String[] parts = value.split("/");
      
      // Example: "public=Main.Doc/c1/7%7C3/File" decodes to "Main.Doc/c1/7|3/File". That gives
      // datastore "Main", type "Doc", client "c1", keys ["7","3"] and field "File". Fewer than
      // four segments yields status 400.
      if (parts.length >= 4) {

        String docType = parts[0];
        String clientId = parts[1];
        String docKeys = parts[2];
        String field = parts[3];
        
        String datastore = "Default";
        String documentType = docType;
        // Only a dot after the first character splits off a datastore. Without one, the datastore
        // stays "Default".
        if (docType.indexOf('.') > 0) {
          datastore = StringUtils.beforeFirst(docType, '.');
          documentType = StringUtils.afterFirst(docType, '.');
        }
        
        String[] keys = docKeys.split("\\|");
        DocumentId documentId = new DocumentId(keys);
        DocumentLink link = new DocumentLink(datastore, documentType, documentId);
        
        Application application = new ComponentApplication(clientId);
        Document document = application.loadSilent(link);
        // A missing document and a missing field both answer 404, the same as a field that is not
        // public.
        if (document == null || !document.isAvailable(field)) {
          res.setStatus(404);
        } else {
          Value publicAccess = document.getProperty(field, "PublicAccess");
          // The field must have a PublicAccess property that is set and true. A null or false
          // value gives 404.
          if (Value.isNull(publicAccess) || !publicAccess.booleanValue()) {
            res.setStatus(404);
          } else {
            String path = document.stringValue(field);
            String fileName = FlyerUtils.decodeFileName(path);
            fileName = StringUtils.afterLast(fileName, '/');
            
            // if set, check for the name of the file
            if (parts.length >= 5 && BsmProperties.getBoolean("bsm.fileServlet.verifyOptionalFileName", false)) {
              String requestName = parts[4];
              if (requestName != null) {
                // The name check runs only when the property is enabled and a fifth segment
                // exists. It compares, ignoring case, the requested name with the part of the
                // stored name after "-CURRENT-". A mismatch gives 404.
                String flyerName = StringUtils.afterLast(fileName, "-CURRENT-");
                if (!requestName.equalsIgnoreCase(flyerName)) {
                  res.setStatus(404);
                  return;
                }
              }
            }
            
            File file;
            try { 
              // Any exception while mapping the stored name to a file is logged and answered with
              // 500, and no body is sent.
              file = FlyerUtils.getFileFromRestEntityId(application, fileName);
            } catch (Exception ex) {
              BsmLogger.log(ex);
              res.setStatus(500);
              return;
            }
            if (file.exists()) {
              res.setHeader("Content-Disposition", "inline; filename=\"" + file.getName() + "\"");
              String mimeType = MimeTypes.getMimeType(file.getName());
              res.setContentType(mimeType);
              res.setStatus(200);
              // The file is sent inline and the stream closes when the block ends. Unlike pipe, no
              // content length is set here.
              try (ServletOutputStream os = res.getOutputStream()) {
                Files.copy(file.toPath(), os);
                os.flush();
              }
            } else {
              res.setStatus(404);
            }
          }
        }
      } else {
        res.setStatus(400);
      }
      return;
    }
    
    // Every GET without "public=" takes the session-based path.
    doPost(req, res);
  }
  
  
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    
    // With no application bound to the request, a plain HTML message is written and nothing is
    // served.
    WebBasedApplication application = WebBasedApplication.getInstance(req, null);
    if (application == null) {
      res.setContentType("text/html");
      PrintWriter w=res.getWriter();
      w.write("<br><br>No valid session has been identified. Please log in.");
      w.close();
      return;
    }
    Request request = new Request(req, Long.MAX_VALUE);

    if (application.getBrowserClass() != 1) {
      res.setHeader("Pragma", "no-cache");

    }
    
    String filename = request.get("f");
    
    // "f" wins when both parameters are present. "d" is used only when "f" is absent, and it
    // switches the mode to 'd' (download).
    char downloadOrOpen = 'o';
    if (filename == null) {
      String filename2 = request.get("d");
      if (filename2 != null) {
        filename = filename2;
        downloadOrOpen = 'd';
      }
    }
    File file = null;
    String alias = null;
    if (filename == null) {
      application.logError("No file name given");
      return;
    }
    if (filename.startsWith("$APPREG_")) {
      //
      // file registered with the application, f=$APPREG_<ID>_...
      //
      long fileId=-1;
      try {
        // A malformed id is logged and the request ends without a response body.
        fileId = parseFileId(filename);
        file = application.getRegisteredFile(fileId);
        alias = application.getFileAlias(fileId);
      } catch (NumberFormatException ex) {
        application.log(ex);
        return;
      }
    } else {
      if (filename.startsWith(DownloadManager.urlPrefix + "_")) {
        String fileidstr=J.afterFirst(filename, DownloadManager.urlPrefix + "_");
        // The download id is the text between the prefix plus "_" and the next "_". For example,
        // "<prefix>_12_x" gives id 12.
        Integer id=Value.toInt(J.beforeFirst(fileidstr, "_"));
        Download download=application.getDownloadManager().getDownload(id);
        long size=download.getSize();
        String name=download.getFilename();
        String fileAlias=download.getAlias();
        InputStream data=download.getData();
        try {
          pipe(data, name, fileAlias, res, 'd', size, application);
        } finally {
          if (download.getIsFinishedCallback() != null) {
            download.getIsFinishedCallback().run();
          }
        }
        return;
      }
      if (filename.startsWith("$AVA_")) {
        //
        // den avatar rausholen. Parameter is eine user ID
        //
        String id = J.afterFirst(filename, "$AVA_");
        ProfileImage profileImage = null;
        // "mine" selects the current user's image. Any other id is decrypted to a numeric user id
        // first.
        if (id.equals("mine")) {
          profileImage = ProfileUtils.getUserProfileImage(application, application.getUserId());
        } else {
          String userIdText = ProfileUtils.decryptUserId(id);
          int userId = Value.toInt(userIdText);
          profileImage = ProfileUtils.getUserProfileImage(application, userId);
        }
        int size=profileImage.getSize();
        String name = profileImage.getFilename();
        InputStream data = profileImage.getData();
        pipe(data, name, null, res, 'o', size, application);
        return;
      }
      if (filename.startsWith("$FMGR")) {
        // The first 5 characters ("$FMGR") are replaced by the file manager's absolute directory.
        filename = Server.getServer().getFileManager().getDir().getAbsolutePath() + filename.substring(5); // remove $FMGR
        // The result must still lie below that directory, so a request that leaves it is refused
        // and logged as fatal.
        if (!FileUtils.isBelow(Server.getServer().getFileManager().getDir().getAbsolutePath(), filename)) {
          res.setContentType("text/html");
          PrintWriter w=res.getWriter();
          w.write("<br><br>Not allowed. Log will be generated.");
          w.close();
          application.logFatal("Access to file '" + filename + "' was prevented by file manager.");
          return;
        }
      } else {
        //
        // filename contains symbolic path names
        //
        filename = resolveLink(application,filename);
      }

      if (filename==null) {
        application.logError("No file name given: " + filename);
        return;
      }
      file = new File(filename);
    }
    if (file == null) {
      application.logError("File " + filename + " not found.");
      return;
    }
    
    if (application.debug()>=2) {
      System.out.println("Looking up " + file.getAbsolutePath());
      System.out.println("Exists = " + file.exists());
    }
    // A "bsmjar:" path is exempt from the existence check because it is read from the classpath
    // below.
    if (!file.exists() && !file.getPath().startsWith("bsmjar:")) {
      application.logError("File " + file + " not found.");
      return;
    }
    
    
    InputStream fin = null;
    int len = 0;
    
    // For classpath resources, the length comes from available(). A missing resource leaves fin
    // null, and a FileInputStream is then opened on the path.
    if (file.getPath().startsWith("bsmjar:")) {
      String inJarName = J.after(file.getPath(), "bsmjar:");
      fin = this.getClass().getResourceAsStream(inJarName);
      len = fin == null ? 0 : fin.available();
    }
    
    //
    // special treatment for HTML files
    //
    if (filename.trim().toUpperCase().endsWith(".HTM") || filename.trim().toUpperCase().endsWith(".HTML")) {
      
      // HTML is streamed through the rewriter without a content length. Filtering errors are
      // logged, and whatever output was already written is still flushed.
      res.setContentType("text/html");
      PrintWriter sout = new PrintWriter(res.getOutputStream());
      URL url = new URL("file", "", file.getAbsolutePath());
      try {
        application.setRewriter(res);
        HTMLFileRewriter.filterHTMLFast(url, sout, application);
      } catch (Exception ex) {
        BsmLogger.logger.fatal("error filtering html",ex);
      }
      sout.flush();
      
    } else {
      if (fin == null) {
        fin = new FileInputStream(file);
        len = (int)file.length();
      }
      
      // Files read from disk use file.length() cast to int as their content length, and the alias,
      // if any, becomes the download name.
      pipe(fin, file == null ? filename : file.getName(), alias, res, downloadOrOpen, len, application);
    }
    
  }
  
  
  private void pipe(InputStream input, String filename, String alias, HttpServletResponse response, char downloadOrOpen, long length, WebBasedApplication application) throws IOException {
    
    String mimeType = MimeTypes.getMimeType(filename);
    
    String option = "inline";
    // Download mode forces a generic MIME type and an attachment disposition, so the browser saves
    // the file instead of showing it.
    if (downloadOrOpen == 'd') {
      mimeType = "application/download";
      option = "attachment";
    }
    // additional correction for svg files
    if (filename.endsWith(".svg")) {
      // The .svg check runs after the download override, so "x.svg" with mode 'd' is still sent as
      // image/svg+xml, though as an attachment.
      mimeType = "image/svg+xml";
    }
    
    // The alias, when given, replaces the real file name in the header. It is RFC 5987 encoded
    // first.
    String downloadName = alias != null ? alias : filename;
    downloadName = HttpUtils.rfc5987Encode(downloadName);
    
    String headerValue = option + "; filename=\"" + downloadName + "\"";
    response.setHeader("Content-Disposition", headerValue);
    response.setContentType(mimeType);
    response.setContentLength((int)length);
    
    OutputStream sout = response.getOutputStream();
    
    byte[] buffer = new byte[10000];
    // The copy uses 10000-byte chunks until read returns -1. A write failure, such as a closed
    // client connection, is logged and stops the copy without rethrowing.
    for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
      try {
        sout.write(buffer, 0, count);
      } catch (IOException ex) {
        application.log(ex);
        break;
      }
    }
    try {
      sout.close();
    } catch (IOException ex) {
      application.log(ex);
    }
    input.close();
  }
  
  
  public static long parseFileId(String filename) {
    // Example: "$APPREG_12_report.pdf" becomes "12_report.pdf", then "12", then 12. An underscore
    // must follow the number.
    String idName=StringUtils.after(filename, "$APPREG_");
    idName=idName.substring(0, idName.indexOf('_'));
    long fileId=Long.parseLong(idName);
    return fileId;
  }

  
  public static String resolveLink(Application application, String link) {
    SymbolicNames symbolicNames = application.getComponentOfType(SymbolicNames.class);
    return resolveLink(symbolicNames, link);
  }

  
  public static String resolveLink(SymbolicNames symbolicNames, String link) {
    if (link == null) {
      return null;
    }
    //
    // links may carry a suffix starting with _-_-_, which is cut off
    //
    if (link.contains("_-_-_")) {
      // Everything from the first "_-_-_" onward is dropped before any check or replacement.
      link = link.substring(0, link.indexOf("_-_-_"));
    }
    String oldLink = link;
    
    // the part given by the caller may not climb out of the aliased folders
    for (String segment : oldLink.split("[/\\\\]")) {
      // Segments are split on both '/' and '\'. Any ".." segment is refused before aliases are
      // replaced, so "$charts/../x" fails here.
      if ("..".equals(segment.trim())) {
        BsmLogger.logger.fatal("Unauthorized File Access: " + link);
        throw new BsmRuntimeException(new LocalizedString("Access", "Unauthorized File Access"));
      }
    }
    
    // Every alias is applied in turn. For example, with "$charts" mapped to "/data/charts",
    // "$charts/a.png" becomes "/data/charts/a.png".
    for (String symbolicName: symbolicNames.aliases()) {
      String value = symbolicNames.get(symbolicName);
      link = StringUtils.change(symbolicName, value, link);
      // do not break, must search link against all aliases so
      // that symbolic path names are found even if 'last' alias
      // happens to be a substring already in link
    }
    // check if a symbolic name was replaced, otherwise access is refused
    if (oldLink.equals(link)) {
      // A link that no alias changed, such as a plain "a.png", is refused. This means only paths
      // built from symbolic names can be resolved.
      BsmLogger.logger.fatal("Unauthorized File Access: " + link);
      throw new BsmRuntimeException(new LocalizedString("Access", "Unauthorized File Access"));
    }
    return link;
  }
  
  
  public static String getChartDownloadPath(WebBasedApplication application, String fileName) {
    // The second element of the returned array is used as the directory in which fileName is
    // placed before it is turned into a download URL.
    String[] ee = application.getDownloadableDirectories("./charts", "$charts", true);
    String path = application.getFileDownloadURL(new File(ee[1], fileName));
    return path;
  }
  
  
}
