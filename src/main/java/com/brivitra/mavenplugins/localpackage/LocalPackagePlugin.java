/*
 * Maven goal that fetches a key/value configuration from a remote endpoint, writes it to a
 * key=value file, and then downloads further files whose URLs come from that configuration.
 * execute runs the steps in order. It logs the parameters and build directories, POSTs to
 * readConfigUrl through NativeHttpUtils.post, converts the response's data node with toConfigMap,
 * writes it with writeToFile, and finally calls downloadFile. The parsed config map is passed on
 * so the download step can resolve URLs from it. A failing step raises MojoFailureException, and
 * no later step runs.
 */
package com.brivitra.mavenplugins.localpackage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Build;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "localPackage")
public class LocalPackagePlugin extends AbstractMojo {


    /**
     * Current Maven project, read here only for its build directories.
     */
    @Parameter( property = "project")
    private MavenProject project;

    //产品ID
    @Parameter(property = "localPackage.productId")
    private Integer productId;

    //项目名称
    @Parameter(property = "localPackage.projectName")
    private String projectName;

    //获取配置的url
    @Parameter(property = "localPackage.readConfigUrl")
    private String readConfigUrl;

    //配置文件生成路径
    @Parameter(property = "localPackage.confiFilePath")
    private String confiFilePath;

    /**
     * Prepended to log lines; if it is left unset, string concatenation prints it as the text
     * null.
     */
    @Parameter(property = "localPackage.logPrefix")
    private String logPrefix;

    /**
     * Each key is looked up in the fetched configuration to find a URL, and each value is the file
     * name to save under needDownloadFilePath.
     */
    @Parameter(property = "localPackage.needDownloadFileMap")
    private Map<String,String> needDownloadFileMap;

    @Parameter(property = "localPackage.needDownloadFilePath")
    private String needDownloadFilePath;

    public void execute() throws MojoExecutionException, MojoFailureException {

        Log log = getLog();
        log.info(logPrefix+"productId:"+productId);
        log.info(logPrefix+"projectName:"+projectName);
        log.info(logPrefix+"readConfigUrl:"+readConfigUrl);
        log.info(logPrefix+"confiFilePath:"+confiFilePath);
        log.info(logPrefix+"needDownloadFileMap:"+needDownloadFileMap);
        log.info(logPrefix+"needDownloadFilePath:"+needDownloadFilePath);

        //获取打包路径信息
        Build build = this.project.getBuild();
        // These four directories are only logged; nothing below uses them.
        String outputDirectory = build.getOutputDirectory();
        String sourceDirectory = build.getSourceDirectory();
        String testOutputDirectory = build.getTestOutputDirectory();
        String testSourceDirectory = build.getTestSourceDirectory();

        getLog().info("\n==========================\nProject build info:");
        String [] info = {outputDirectory, sourceDirectory, testOutputDirectory, testSourceDirectory};
        for (String item : info) {
            getLog().info("\t" + logPrefix + "   " + item);
        }
        getLog().info("=======================");

        //获取需要的配置
        String configJsonString = NativeHttpUtils.post(readConfigUrl);

        // post returns an empty string on any I/O error, so a blank result covers both a network
        // failure and an empty reply.
        if (StringUtils.isBlank(configJsonString)){
            throw new MojoFailureException("获取配置失败!");
        }

        //Json转Map
        Map<String, String> configMap = toConfigMap(configJsonString);

        // toConfigMap returns an empty map when parsing fails, so this check also catches
        // malformed JSON or a data node whose values cannot be read as strings.
        if (configMap == null || configMap.isEmpty()){
            throw  new MojoFailureException("获取配置失败!:"+configJsonString);
        }

        //将Map中的配置按key=value写入配置文件
        try {
            writeToFile(configMap);
        } catch (IOException e) {
            e.printStackTrace();
            throw  new MojoFailureException("生成配置文件失败!:"+configJsonString);
        }

        //需要下载的文件
        downloadFile(needDownloadFileMap,configMap);

    }

    //Json中data节点转Map
    private Map<String, String> toConfigMap(String configJsonString) {
        ObjectMapper objectMapper  = new ObjectMapper();
        try {
            JsonNode jsonNode = objectMapper.readValue(configJsonString, JsonNode.class);
            // Only the data field is kept, and it is serialized back to text so it can be read
            // again as a typed map. For a reply like {"code":0,"data":{"env":"dev"}}, the result
            // maps env to dev.
            String config = jsonNode.path("data").toString();
            MapType mapType = objectMapper.getTypeFactory().constructMapType(Map.class, String.class, String.class);
            return objectMapper.readValue(config,mapType);
        } catch (IOException e) {
            e.printStackTrace();
            return Collections.emptyMap();
        }
    }

    //将Map中的配置按key=value写入配置文件
    private void writeToFile(Map<String, String> configMap) throws IOException {

        List<String> lines = new ArrayList<>(configMap.size()*2);

        for (Map.Entry<String,String> entry :configMap.entrySet()) {
            lines.add(entry.getKey()+"="+entry.getValue());
        }

        // Files.write creates or truncates the file and writes each line in UTF-8 followed by the
        // platform line separator; the parent directory must already exist.
        Files.write(new File(confiFilePath).toPath(),lines);

    }

    //按配置中的url下载文件到needDownloadFilePath目录
    private void downloadFile(Map<String, String> needDownloadFileMap, Map<String, String> configMap) throws MojoFailureException {
        if (needDownloadFileMap == null || needDownloadFileMap.isEmpty()) return;
        if (configMap == null || configMap.isEmpty()) return;

        File downloadDir = new File(needDownloadFilePath);

        // mkdir creates only the last path element, so a missing parent directory makes this fail.
        if (!downloadDir.isDirectory() && !downloadDir.mkdir()){
            throw  new MojoFailureException("创建目录失败");
        }

        for (Map.Entry<String,String> entry : needDownloadFileMap.entrySet()){

            // A key missing from the config gives null here; getAndSave then returns without
            // writing, so that file is skipped with no error.
            String urlString = configMap.get(entry.getKey());

            Path filePath = FileSystems.getDefault().getPath(needDownloadFilePath,entry.getValue());

            getLog().info("保存至:"+filePath.toString());

            try {
                // The first failed download ends the loop, and files saved earlier stay on disk.
                NativeHttpUtils.getAndSave(urlString,filePath.toFile());
            } catch (IOException e) {
                throw  new MojoFailureException("下载文件失败!:"+urlString);
            }
        }
    }

}
