# Agent profile entries read by the Automatic Attribute Decoration extension
introscope.agent.agentName=ShopAgent
introscope.agent.customProcessName=Tomcat
attribute.decoration.enable.extension=true
attribute.decoration.jsonFileName.configuration=example/attribute-decoration.json
attribute.decoration.forceReportInterval.configuration=720
